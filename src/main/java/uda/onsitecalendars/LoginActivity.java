/*
 * Signs a user in, or registers a new account, by sending form fields as SOAP requests to a remote
 * service and acting on the text it returns. On creation the shared "DefaultSettings" preferences
 * are reset to a logged-out state. The login button, or Enter in the password field, triggers
 * doLogin. Each request runs on a new background thread behind a progress dialog, shows its
 * outcome by posting back to the UI thread, and closes the dialog through DialogDismisser. A
 * "True" reply stores the credentials in the same preferences and passes them on in an Intent
 * before the activity finishes.
 */
package uda.onsitecalendars;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewFlipper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LoginActivity extends Activity {
	private ViewFlipper vf;
	private helper helperMethods;
	
	/**
	 * Result code set when sign-up succeeds; a successful login passes 3 to setResult instead.
	 */
	public static final int SUCCESS_RETURN_CODE = 1;
	/**
	 * Brand, model and OS release joined by colons; sent as the "userAgent" property of a sign-up
	 * request.
	 */
	private String phoneInformation;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// Opening this screen blanks the stored email, password and project values and clears both
		// flags, so any earlier session counts as logged out. commit() writes synchronously before
		// the views are wired up.
		SharedPreferences settings = getSharedPreferences("DefaultSettings",0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("EMAIL", "");
		editor.putString("PASSWORD", "");
		editor.putString("allProjects", "");
		editor.putString("defaultProject", "");
		editor.putBoolean("activeUser" ,false);
		editor.putBoolean("launchpad",false);
		editor.commit();
		
		helperMethods = new helper(this);
		phoneInformation = Build.BRAND + ":" + Build.MODEL + ":" + Build.VERSION.RELEASE;
		Button login_loginBtn = (Button)findViewById(R.id.buttonLogin);
		login_loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
		
		EditText editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		editTextPassword.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		      boolean returnedValue = false;
		      // Enter in the password field logs in
		      if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
		        doLogin();
		        returnedValue = true;
		      }
		      // Only Enter on key-down is consumed; returning false for every other key lets
		      // normal typing reach the field.
		      return returnedValue;
		    }
		  });
	}
	
	/**
	 * Reads the sign-up fields on a worker thread and checks the email format first, then whether
	 * the confirmation equals the password. Only then does it send UserSignUp with five
	 * properties. A "True" reply saves the trimmed credentials, returns them to the caller with
	 * SUCCESS_RETURN_CODE and finishes. Any other reply text is shown to the user as the message.
	 */
	private void doSignUp(){
		final ProgressDialog dialog = new ProgressDialog(this);
		// Not cancelable, so the dialog stays up until one of the result branches dismisses it.
		dialog.setCancelable(false);
		dialog.setMessage("Signing Up...");
		dialog.show();
		
		final Thread background = new Thread(new Runnable(){
			public void run(){
				Looper.prepare();
				EditText txtEmail = (EditText)findViewById(R.id.create_txtEmail);
				EditText txtFirstName = (EditText)findViewById(R.id.create_txtFirstName);
				EditText txtLastName = (EditText)findViewById(R.id.create_txtLastName);
				EditText txtPassword = (EditText)findViewById(R.id.create_txtPassword);
				EditText txtConfirmPassword = (EditText)findViewById(R.id.create_txtConfirmPassword);
				String confirmPass = txtConfirmPassword.getText().toString();
				if(!isEmailValid(txtEmail.getText().toString().trim()))	{
					runOnUiThread(new Runnable(){
						@Override
						public void run(){helperMethods.displayMessage("Please Enter A Valid Email Address.", LoginActivity.this);
						}
					});
					DialogDismisser.handleDismiss(dialog);
				}else{ if(confirmPass.equals(txtPassword.getText().toString()) && isEmailValid(txtEmail.getText().toString().trim())){
					// The namespace and method name here, together with the property names below,
					// form the SOAP call body; the names must match the service's parameter names.
					SoapObject request = new SoapObject("http://www.calendarservice.example/service/", "UserSignUp");
					PropertyInfo num1 = new PropertyInfo();
							num1.setName("firstname");
							num1.setValue(txtFirstName.getText().toString().trim());
					request.addProperty(num1);
					PropertyInfo num2 = new PropertyInfo();
							num2.setName("lastname");
							num2.setValue(txtLastName.getText().toString().trim());
					request.addProperty(num2);
					PropertyInfo num3 = new PropertyInfo();
							num3.setName("username");
							num3.setValue(txtEmail.getText().toString().trim());
					request.addProperty(num3);
					PropertyInfo num4 = new PropertyInfo();
							num4.setName("password");
							num4.setValue(txtPassword.getText().toString().trim());
					request.addProperty(num4);
					PropertyInfo num5 = new PropertyInfo();
							num5.setName("userAgent");
							num5.setValue(phoneInformation);
					request.addProperty(num5);
					
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					// Tells ksoap2 to serialize in the form ASP.NET (.asmx) services expect.
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);
					HttpTransportSE androidHttpTransport = new HttpTransportSE(" https://calendarservice.example/service/onsite.asmx");
					
					
					try{
						// The SOAP action is the namespace followed by the method name.
						androidHttpTransport.call("http://www.calendarservice.example/service/UserSignUp", envelope);
						final String receivedInt = envelope.getResponse().toString();
						
						// The reply is compared as text: only the exact string "True" counts as
						// success, so "true" or extra whitespace takes the error branch.
						if(receivedInt.equals("True")) {
						
							runOnUiThread(new Runnable(){
								@Override
								public void run(){helperMethods.displayMessage("Account has been created!", LoginActivity.this);
								}
							});
							DialogDismisser.handleDismiss(dialog);
							
							// This intent goes back to the launching activity through setResult;
							// the same values are also saved to preferences below.
							Intent intent = new Intent();
				    		Bundle b = new Bundle();
				    		b.putString("EMAIL", txtEmail.getText().toString().trim());
				    		b.putString("PASSWORD", txtPassword.getText().toString().trim());
				    		b.putBoolean("activeUser", true);
				    		intent.putExtras(b);
				    		
				    		SharedPreferences settings = getSharedPreferences("DefaultSettings",0);
				    		SharedPreferences.Editor editor = settings.edit();
				    		editor.putString("EMAIL",  txtEmail.getText().toString().trim());
							editor.putString("PASSWORD", txtPassword.getText().toString().trim());
							editor.putBoolean("activeUser", true);
							editor.putBoolean("launchpad",false);
				    		editor.putString("defaultProject", "Getting Started");
				    		editor.commit();
				    		
				    		Log.e("Sign UP", "Sign Up");
				    		Log.e("EMAIL", settings.getString("EMAIL", null));
				    		Log.e("allProjects", receivedInt);
							setResult(SUCCESS_RETURN_CODE, intent);
							finish();
						}else {
							runOnUiThread(new Runnable(){
								@Override
								public void run(){
									Log.e("ERROR:", receivedInt);
									helperMethods.displayMessage(receivedInt, LoginActivity.this);
								}
							});
							DialogDismisser.handleDismiss(dialog);
							
					} 
					}catch(final Exception e) {
						runOnUiThread(new Runnable(){
							@Override
							public void run(){Log.e("Error: ", String.valueOf(e.getMessage()));helperMethods.displayMessage("Error: "+e.getMessage(),LoginActivity.this);
							vf.setDisplayedChild(0);}
						});
						DialogDismisser.handleDismiss(dialog);
					}
				}else{
					runOnUiThread(new Runnable(){
						@Override
						public void run(){helperMethods.displayMessage("Passwords do not match!",LoginActivity.this);
						}
					});
					DialogDismisser.handleDismiss(dialog);
				}DialogDismisser.handleDismiss(dialog);
				}
			}
		});
		background.start();
	}
	
	public static boolean isEmailValid(String email) {
	    boolean isValid = false;

	    String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
	    CharSequence inputStr = email;

	    Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
	    Matcher matcher = pattern.matcher(inputStr);
	    if (matcher.matches()) {
	        isValid = true;
	    }
	    return isValid;
	}
	
	/**
	 * Builds the dialog and worker thread first, but starts them only if the connectivity check
	 * below finds an active network. The thread sends VerifyUser with the trimmed email and
	 * password. "True" saves the credentials and opens Radio_Group; "Invalid Password" shows the
	 * invalid-password message; any other reply shows the account-not-found message.
	 */
	private void doLogin(){
		
		final ProgressDialog dialog = new ProgressDialog(this);
		// Cancelable, so the user can close the dialog. Nothing here stops the worker thread, so
		// the request still completes and may still open the next screen.
		dialog.setCancelable(true);
		dialog.setMessage("Logging In...");
		
		final Thread background1 = new Thread(new Runnable(){
			public void run(){  
				Looper.prepare();					
				EditText login_txtEmail = (EditText)findViewById(R.id.editTextEmail);
				EditText login_txtPassword = (EditText)findViewById(R.id.editTextPassword);
				
				SoapObject request = new SoapObject("http://www.calendarservice.example/service/", "VerifyUser");
				PropertyInfo num1 = new PropertyInfo();
						num1.setName("email");
						num1.setValue(login_txtEmail.getText().toString().trim());
				request.addProperty(num1);
				PropertyInfo num2 = new PropertyInfo();
						num2.setName("password");
						num2.setValue(login_txtPassword.getText().toString().trim());
				request.addProperty(num2);
				
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				HttpTransportSE androidHttpTransport = new HttpTransportSE(" https://calendarservice.example/service/onsite.asmx");
				try{
					androidHttpTransport.call("http://www.calendarservice.example/service/VerifyUser", envelope);
					final String receivedInt = envelope.getResponse().toString();
					if(receivedInt.equals("True")) {
						runOnUiThread(new Runnable(){
							@Override
							public void run(){helperMethods.displayMessage("Welcome!",LoginActivity.this);
							}
						});
						DialogDismisser.handleDismiss(dialog);
						
						// Extras for the next screen: credentials, the default project, and
						// displayLaunchpad set to true. The stored "launchpad" preference, by
						// contrast, is set to false.
						Intent intent = new Intent(LoginActivity.this, uda.onsitecalendars.Radio_Group.class);
						Bundle b = new Bundle();
				    		b.putString("EMAIL", login_txtEmail.getText().toString().trim());
				    		b.putString("PASSWORD", login_txtPassword.getText().toString().trim());
				    		b.putString("defaultProject", "Getting Started");
				    		b.putBoolean("displayLaunchpad", true);
				    		intent.putExtras(b);
				    		
				    		SharedPreferences settings = getSharedPreferences("DefaultSettings",0);
				    		SharedPreferences.Editor editor = settings.edit();
				    		editor.putString("EMAIL", login_txtEmail.getText().toString().trim());
							editor.putString("PASSWORD", login_txtPassword.getText().toString().trim());
							editor.putBoolean("activeUser",true);
							editor.putBoolean("launchpad",false);
				    		editor.putString("defaultProject", "Getting Started");
				    		editor.commit();
				    		
							// The result is recorded before the next activity is started and this
							// one finishes.
							setResult(3,intent);
							
				    		startActivity(intent);
				    		// Must follow startActivity to replace the default transition with the
				    		// slide animations.
				    		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				    		finish();
					}else if (receivedInt.equals("Invalid Password")){
						runOnUiThread(new Runnable(){
							@Override
							public void run(){helperMethods.displayMessage(getResources().getString(R.string.invalid_password_message),LoginActivity.this);
							}
						});
						DialogDismisser.handleDismiss(dialog);
					}else{
						runOnUiThread(new Runnable(){
							@Override
							public void run(){
								helperMethods.displayMessage(getResources().getString(R.string.account_not_found_message),LoginActivity.this);
							}
						});
						DialogDismisser.handleDismiss(dialog);
					}

				}catch(final Exception e){
					Log.e("Log Message", String.valueOf(e.getMessage()));
					runOnUiThread(new Runnable(){
						@Override
						public void run(){helperMethods.displayMessage("Error: "+e.getMessage(),LoginActivity.this);
						}
					});
					DialogDismisser.handleDismiss(dialog);
				}DialogDismisser.handleDismiss(dialog);
			}
		});
		//TEST FOR INTERNET CONNECTION
		  ConnectivityManager conMgr = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
		  // getActiveNetworkInfo returns null when no network is active; in that case a message is
		  // shown and neither the dialog nor the thread is started.
		  NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		  if (netInfo == null){
		      helperMethods.displayMessage(getResources().getString(R.string.no_internet_message),LoginActivity.this);
		  }
		//RUN THREAD IF THERE IS AN INTERNET CONNECTION
		  else{
			  dialog.show();
			  background1.start();
		  }
	} 
	
	/**
	 * Only touches no view has consumed reach this method. It hides the soft keyboard for
	 * whichever view has focus, and returning true marks the touch as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Hide Virtual Keyboard when touching outside edittext fields
	     InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	     if (getCurrentFocus() != null)
	     	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	     return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The settings item is consumed with no action; any other item falls through to the
		// default handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
