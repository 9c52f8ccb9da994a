/*
 * A first-run onboarding screen that wipes the saved account settings, walks the user through a
 * ViewFlipper of pages, and signs them in or up against a SOAP web service using ksoap2. Login and
 * sign-up each run on their own worker thread, which reads the form fields, posts the request and
 * reads back a single string. On success the credentials go into the "DefaultSettings" preferences
 * and into a result Intent, and the activity finishes. The caller can tell the outcome by the
 * result code: 1 for sign-up, 3 for login, or 2 when the user backs out from the first page.
 */
package uda.onsitecalendars;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class first_run extends Activity {


	/**
	 * Result code passed to setResult after a successful sign-up. Login returns 3 and backing out
	 * of page 0 returns 2, so the caller can tell the three outcomes apart.
	 */
	public static final int SUCCESS_RETURN_CODE = 1;
	/**
	 * Used here only for displayMessage, which always runs through runOnUiThread from the worker
	 * threads.
	 */
	private helper helperMethods;

	/**
	 * Its displayed child index decides what the back key does in onKeyDown.
	 */
	private ViewFlipper vf;
	/**
	 * Built once in onCreate as brand:model:release, for example "Acme:X1:4.4", and sent as the
	 * userAgent parameter of the sign-up request.
	 */
	private String phoneInformation;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		//Clears the stored account settings
		SharedPreferences settings =  getSharedPreferences("DefaultSettings", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("EMAIL", "");
		editor.putString("PASSWORD", "");
		editor.putString("allProjects", "");
		editor.putString("defaultProject", "");
		editor.putBoolean("activeUser", false);
		editor.putBoolean("launchpad", false);
		// commit writes synchronously, so the cleared values are stored before any later read of
		// these preferences.
		editor.commit();

		helperMethods=new helper(this);

		phoneInformation=android.os.Build.BRAND+":"+android.os.Build.MODEL+":"+android.os.Build.VERSION.RELEASE;



		setContentView(R.layout.first_run);

		vf = (ViewFlipper) findViewById(R.id.ViewFlipper01);
		// Both animations push to the left, so showPrevious in onKeyDown also slides in from the
		// same side.
		vf.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_in));
		vf.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_out));

		Button gettingStartedBtn = (Button) findViewById(R.id.GetStarted);

		gettingStartedBtn.setOnClickListener(new View.OnClickListener()
		{			
			public void onClick(View v)
			{
				vf.showNext();
			}
		}); 

		Spanned txtDescription = Html.fromHtml(""+
				"<font size=\"12\">" +
				"<font color=\"#595454\">" +
				"OnSite Calendars works seamlessly with ConstructionOnline. If you already have a ConstructionOnline account," +
				" click Login to get started." +
				"</font>" +
				"</font> "

		);

		Spanned txtDescription2 = Html.fromHtml(""+
				"<font size=\"12\">" +
				"<font color=\"#595454\">" +
				"<br/>Not a member of ConstructionOnline?  Click Create New Account to signup " +
				" for your free account today!" +
				"</font>" +
				"</font> "

		);


		Spanned txtLogin = Html.fromHtml(""+
				"<b><font size=\"16\">" +
				"<font color=\"white\">" +
				"Login" +
				"</font>" +
				"</font></b> "

		);

		Spanned txtCreateAccount = Html.fromHtml(""+
				"<b><font size=\"16\">" +
				"<font color=\"white\">" +
				"Create New Account" +
				"</font>" +
				"</font></b> "

		);

		TextView description = (TextView)findViewById(R.id.pre_description);
		description.setText(txtDescription);

		TextView description2 = (TextView)findViewById(R.id.pre_description2);
		description2.setText(txtDescription2);

		Button loginBtn = (Button) findViewById(R.id.pre_login);
		loginBtn.setText(txtLogin);

		Button createBtn = (Button) findViewById(R.id.pre_createAccount);
		createBtn.setText(txtCreateAccount);


		loginBtn.setOnClickListener(new View.OnClickListener()
		{			
			public void onClick(View v)
			{
				vf.showNext();
			}
		}); 

		createBtn.setOnClickListener(new View.OnClickListener()
		{			
			public void onClick(View v)
			{

				// Two steps from the page holding this button skip the login page and land on the
				// sign-up page. onKeyDown's current==3 case undoes this jump in one step.
				vf.showNext();
				vf.showNext();
			}
		});

		Spanned txtDescriptionLogin = Html.fromHtml(""+
				"<b><font size=\"14\">" +
				"<font color=\"#595454\">" +
				"ConstructionOnline Login" +
				"</font>" +
				"</font></b> "

		);

		Spanned txtLoginLogin = Html.fromHtml(""+
				"<b><font size=\"16\">" +
				"<font color=\"white\">" +
				"Login" +
				"</font>" +
				"</font></b> "

		);

		TextView descriptionLogin = (TextView)findViewById(R.id.login_loginText);
		descriptionLogin.setText(txtDescriptionLogin);

		Button login_loginBtn = (Button) findViewById(R.id.login_btnLogin);
		login_loginBtn.setText(txtLoginLogin);
		// doLogin reads the email and password fields itself, so the click passes nothing along.
		login_loginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				doLogin();
			}
		});


		Spanned txtSignUp = Html.fromHtml(""+
				"<b><font size=\"16\">" +
				"<font color=\"white\">" +
				"Sign Up" +
				"</font>" +
				"</font></b> "

		);		

		Spanned txtAbout = Html.fromHtml(""+
				"<b><font size=\"16\">" +
				"<font color=\"white\">" +
				"About ConstructionOnline" +
				"</font>" +
				"</font></b> "

		);



		Button btnSignUp = (Button) findViewById(R.id.create_btnSignUp);
		btnSignUp.setText(txtSignUp);
		btnSignUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				doSignUp();
			}
		});


		Button btnAbout = (Button) findViewById(R.id.create_btnAbout);
		btnAbout.setText(txtAbout);
		btnAbout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				String url = "http://www.sitecal.example";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});	

	}


	//Starts a background thread to sign up new user
	private void doSignUp() {
		// Not cancelable, so it stays up until the worker thread dismisses it through
		// DialogDismisser on one of the outcome paths.
		final ProgressDialog dialog=new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage("Signing Up...");
		dialog.show();
		Thread signUpThread=new Thread(new Runnable(){
			public void run(){

				// Gives this new thread its own message loop. Android needs one on a thread before
				// a Looper-bound object such as a Handler is created there. Each tap starts a
				// fresh thread, so prepare runs once per thread.
				Looper.prepare();


				EditText txtEmail;
				EditText txtFirstName;
				EditText txtLastName;
				EditText txtPassword;
				EditText txtConfirmPassword;

				txtEmail=(EditText)findViewById(R.id.create_txtEmail);
				txtFirstName=(EditText)findViewById(R.id.create_txtFirstName);
				txtLastName=(EditText)findViewById(R.id.create_txtLastName);
				txtPassword=(EditText)findViewById(R.id.create_txtPassword);
				txtConfirmPassword=(EditText)findViewById(R.id.create_txtConfirmPassword);
				// The confirmation is compared as typed, without the trim that the sent password
				// gets.
				String confirmPass=txtConfirmPassword.getText().toString();



				// The email check comes first. A bad address stops here before the passwords are
				// compared or any request is built.
				if(!isEmailValid(txtEmail.getText().toString().trim())){
					runOnUiThread(new Runnable(){
						public void run(){
							helperMethods.displayMessage("Please Enter A Valid Email Address.",first_run.this);
						}
					});
					DialogDismisser.handleDismiss(dialog);
				}
				else if(!confirmPass.equals(txtPassword.getText().toString()) || !(isEmailValid(txtEmail.getText().toString().trim()))){
					runOnUiThread(new Runnable(){
						public void run(){
							helperMethods.displayMessage("Passwords do not match!",first_run.this);
						}
					});
					DialogDismisser.handleDismiss(dialog);	
					DialogDismisser.handleDismiss(dialog);

				}
				else{



					String SOAP_NAMESPACE = "http://www.sitecal.example/service/";
					String selectedMethod = "UserSignUp";
					// Each property name below must match a parameter name of the service's
					// UserSignUp method, and the values go in the order they are added.
					SoapObject request = new SoapObject(SOAP_NAMESPACE, selectedMethod);


					PropertyInfo elementFirstName = new PropertyInfo();
					elementFirstName.setName("firstname");
					elementFirstName.setValue(txtFirstName.getText().toString().trim() );
					request.addProperty(elementFirstName);


					PropertyInfo elementLastName = new PropertyInfo();
					elementLastName.setName("lastname");
					elementLastName.setValue(txtLastName.getText().toString().trim() );
					request.addProperty(elementLastName);

					PropertyInfo elementUsername = new PropertyInfo();
					elementUsername.setName("username");
					elementUsername.setValue(txtEmail.getText().toString().trim() );
					request.addProperty(elementUsername);


					PropertyInfo elementPassword = new PropertyInfo();
					elementPassword.setName("password");
					elementPassword.setValue(txtPassword.getText().toString().trim() );
					request.addProperty(elementPassword);


					PropertyInfo elementAgent = new PropertyInfo();
					elementAgent.setName("userAgent");
					elementAgent.setValue(phoneInformation);



					request.addProperty(elementAgent);



					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
					// Makes ksoap2 write the envelope in the form that ASP.NET web services
					// expect.
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);


					// in case you are using .Net asp.net webservice
					String androidURL=" https://sitecal.example/service/onsite.asmx";



					HttpTransportSE androidHttpTransport = new HttpTransportSE(androidURL);

					try {
						// The SOAP action is the namespace followed by the method name, for
						// example a namespace ending in "service/" plus "UserSignUp".
						androidHttpTransport.call(SOAP_NAMESPACE+selectedMethod, envelope);
						final String receivedInt=envelope.getResponse().toString();


						// Only the exact string "True" counts as success. Any other reply, such as
						// an error description, goes to the else branch and is shown to the user.
						if(receivedInt.equals("True")){
							runOnUiThread(new Runnable(){
								public void run(){
									helperMethods.displayMessage("Account has been created!",first_run.this);
								}
							});
							DialogDismisser.handleDismiss(dialog);

							// The result Intent carries the same email, password and activeUser
							// values that are also written to preferences below. The caller can
							// read them from either place.
							Intent intent=new Intent();
							Bundle b=new Bundle();
							b.putString("EMAIL", txtEmail.getText().toString().trim());
							b.putString("PASSWORD", txtPassword.getText().toString().trim());
							b.putBoolean("activeUser",true);	
							intent.putExtras(b);

							SharedPreferences settings =  getSharedPreferences("DefaultSettings", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("EMAIL", txtEmail.getText().toString().trim());
							editor.putString("PASSWORD", txtPassword.getText().toString().trim());
							editor.putBoolean("activeUser",true);
							editor.putBoolean("launchpad",false);
							editor.putString("defaultProject","Getting Started");
							editor.commit();


							Log.e("Sign UP", "Sign Up");

							Log.e("EMAIL" , settings.getString("EMAIL", null));
							Log.e("allProjects" , receivedInt);



							// The result is set before finish so that the caller receives code 1
							// with the bundle.
							setResult(SUCCESS_RETURN_CODE, intent);
							finish();

						}
						else
						{

							runOnUiThread(new Runnable(){
								public void run(){
									Log.e("ERROR:",receivedInt);
									// The server's reply text is shown word for word as the error
									// message.
									helperMethods.displayMessage(receivedInt,first_run.this);				
								}
							});
							DialogDismisser.handleDismiss(dialog);

						}
					}catch(Exception e1){

						// Any failure lands here, including network errors, a null response or
						// SOAP faults. After the message, the flipper returns to page 0.
						runOnUiThread(new Runnable(){
							public void run(){
								Log.e("Error: ", String.valueOf(e1.getMessage()));
								helperMethods.displayMessage("Error: "+e1.getMessage(),first_run.this);
								vf.setDisplayedChild(0);
							}
						});
						DialogDismisser.handleDismiss(dialog);
					}

					DialogDismisser.handleDismiss(dialog);

				}



			}
		});

		signUpThread.start();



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


	//Does the login in a background thread
	private void doLogin(){

		final ProgressDialog dialog=new ProgressDialog(this);
		// Unlike sign-up, this dialog can be cancelled. Cancelling only hides it: the thread keeps
		// running and may still save the settings and finish the activity.
		dialog.setCancelable(true);
		dialog.setMessage("Logging In...");
		dialog.show();
		Thread loginThread=new Thread(new Runnable(){
			public void run(){

				Looper.prepare();

				// The login fields go to the service without the email format check that sign-up
				// uses.
				EditText login_txtEmail=(EditText)findViewById(R.id.login_txtEmail);
				EditText login_txtPassword=(EditText)findViewById(R.id.login_txtPassword);

				String SOAP_NAMESPACE = "http://www.sitecal.example/service/";
				String selectedMethod = "VerifyUser";
				SoapObject request = new SoapObject(SOAP_NAMESPACE, selectedMethod);


				PropertyInfo email = new PropertyInfo();
				email.setName("email");
				email.setValue(login_txtEmail.getText().toString().trim() );
				request.addProperty(email);


				PropertyInfo password = new PropertyInfo();
				password.setName("password");
				password.setValue(login_txtPassword.getText().toString().trim() );
				request.addProperty(password);



				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);


				// in case you are using .Net asp.net webservice
				String androidURL=" https://sitecal.example/service/onsite.asmx";




				HttpTransportSE androidHttpTransport = new HttpTransportSE(androidURL);
				try {
					androidHttpTransport.call(SOAP_NAMESPACE+selectedMethod, envelope);



					final String receivedInt=envelope.getResponse().toString();


					// There are three outcomes: "True" is success, the exact string "Invalid
					// Password" gets its own message, and any other reply is reported as a missing
					// account.
					if(receivedInt.equals("True")){

						runOnUiThread(new Runnable(){
							public void run(){
								helperMethods.displayMessage("Welcome!",first_run.this);
							}
						});
						DialogDismisser.handleDismiss(dialog);
						Intent intent=new Intent();
						Bundle b=new Bundle();
						b.putString("EMAIL", login_txtEmail.getText().toString().trim());
						b.putString("PASSWORD", login_txtPassword.getText().toString().trim());
						// This bundle carries defaultProject where the sign-up bundle carries
						// activeUser. Both paths write activeUser as true to preferences.
						b.putString("defaultProject", "Getting Started");

						intent.putExtras(b);

						SharedPreferences settings =  getSharedPreferences("DefaultSettings", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("EMAIL", login_txtEmail.getText().toString().trim());
						editor.putString("PASSWORD", login_txtPassword.getText().toString().trim());
						editor.putBoolean("activeUser",true);
						editor.putBoolean("launchpad",false);
						editor.putString("defaultProject","Getting Started");
						editor.commit();

						// Result code 3 tells the caller that this was a login and not a sign-up,
						// which uses code 1.
						setResult(3, intent);
						finish();	
					}
					else
					{
						if(receivedInt.equals("Invalid Password")){

							runOnUiThread(new Runnable(){
								public void run(){
									helperMethods.displayMessage("Invalid Password!",first_run.this);
								}
							});
							DialogDismisser.handleDismiss(dialog);	
						}
						else{
							runOnUiThread(new Runnable(){
								public void run(){
									helperMethods.displayMessage("No Such Account Exists!",first_run.this);
								}
							});
							DialogDismisser.handleDismiss(dialog);		
						}
					}


				} catch (Exception e) {
					Log.e("Log Message", String.valueOf(e.getMessage()));

					runOnUiThread(new Runnable(){
						public void run(){
							helperMethods.displayMessage("Error: "+e.getMessage(),first_run.this);
						}
					});
					DialogDismisser.handleDismiss(dialog);		

				}

				DialogDismisser.handleDismiss(dialog);		


			}
		});

		loginThread.start();
	}


	//Handles the hardware back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On page 0 the back key marks the user inactive, returns code 2 and closes the screen. On
		// the sign-up page it jumps back to page 1, reversing the double step taken by the create
		// button. On any other page it steps back one page.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int current = vf.getDisplayedChild();

			if(current==0) {
				Intent intent=new Intent();

				SharedPreferences settings =  getSharedPreferences("DefaultSettings", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("activeUser", false);
				editor.commit();				

				setResult(2, intent);
				finish();

			}
			else if(current==3){
				vf.setDisplayedChild(1);
			}else{
				vf.showPrevious();
			}

		} 

		// Returning true for the back key stops the default handling from also finishing the
		// activity. Other keys go to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}





}
