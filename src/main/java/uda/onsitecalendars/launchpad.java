package uda.onsitecalendars;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One activity serves both as the visible launcher grid and as a headless forwarder. When it is
 * started with the launchApp extra, it immediately hands off to an app.
 */
public class launchpad extends Activity{
	/**
	 * Which app tile represents the package this code runs in. It starts as CALENDARS and is
	 * reassigned by the package-name checks at the end of onCreate. onActivityResult later uses it
	 * to launch the right app after first-run setup.
	 */
	private int currentApp = CALENDARS;
	/**
	 * Handle on the "DefaultSettings" preferences, assigned in onCreate. onActivityResult depends
	 * on it, so that method must not run before onCreate.
	 */
	private SharedPreferences settings;
	/**
	 * Request code for the first-run screen. Its value is far from the app codes 0–8, which
	 * launchApp also passes as request codes, so onActivityResult can tell the two kinds of result
	 * apart.
	 */
	private static final int FIRST_RUN = 112211;
	/**
	 * The most recently shown "Opening..." dialog. Each tile click overwrites this field, and the
	 * worker thread reads the field when it finishes. A quick second click therefore makes both
	 * threads check the newer dialog.
	 */
	private ProgressDialog dialog;
	/**
	 * App codes 0–8 are used both to choose a branch in launchApp and as the request code passed
	 * to startActivityForResult.
	 */
	private static final int VIDEO = 0;
	private static final int FILES = 1;
	private static final int PHOTO = 2;
	private static final int PLANROOM = 3;
	private static final int DIALOG = 4;
	private static final int LOGGING = 5;
	private static final int TODOS = 6;
	private static final int CALENDARS = 7;
	private static final int PUNCHLIST = 8;
	/**
	 * Package of the installed logging app, either the plain or the "nocam" variant. It is chosen
	 * during the installed-package scan in onCreate. If it is null, launchApp opens a store search
	 * instead of the app.
	 */
	private String loggingNamespace;
	/**
	 * Same role as loggingNamespace, but for the to-do app and its "nocam" variant. launchApp
	 * appends ".Radio_Group" to it, not ".main".
	 */
	private String todosNamespace;
	/**
	 * Returns the installed apps from the fixed family and writes each one to the verbose log. The
	 * list keeps the order of the package array in getInstalledApps.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ArrayList<PInfo> getPackages() {
		ArrayList<PInfo> apps = getInstalledApps(false); /* false = no system packages */
		final int max = apps.size();
		for (int i=0; i<max; i++) {
			apps.get(i).prettyPrint();
		}
		return apps;
	}
	/**
	 * Consumes the back key by finishing with result code 1111. That is the same code
	 * onActivityResult treats, when the first-run screen returns it, as a request to close. All
	 * other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent();
			setResult(1111, intent);
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	/**
	 * Builds the list by probing each package name directly rather than enumerating every
	 * installed package. A package that is not installed throws NameNotFoundException and is
	 * skipped silently. The result holds only the family members that were found, each with its
	 * display label and package name.
	 */
	private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
		ArrayList<PInfo> res = new ArrayList();
		// The order here matters for the namespace choice in onCreate. "uda.projectlogging" comes
		// before "uda.projectloggingnocam", and "uda.onsitetodos" comes before
		// "uda.onsitetodosnocam", so the full variant is seen first when both are installed.
		String[] apps = new String[]{"uda.onsitephoto","uda.onsitevideo","uda.onsiteplanroom","uda.onsitefiles","uda.onsitedialog","uda.projectlogging","uda.onsitetodos","uda.onsitecalendars","uda.onsitetodosnocam","uda.projectloggingnocam","uda.onsitepunchlist"};
		for(int x=0;x<apps.length;x++)
		{
			try {
				ApplicationInfo p = getPackageManager().getApplicationInfo(apps[x],0);
				PInfo newInfo = new PInfo();        
				// loadLabel returns the label shown to users on the device, not the package name.
				// pname keeps the exact string from the array.
				newInfo.appname =  p.loadLabel(getPackageManager()).toString();
				newInfo.pname = apps[x];
				res.add(newInfo);
			} catch (NameNotFoundException e) {
			}
		}
		return res;
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		settings = getSharedPreferences("DefaultSettings", 0);
		// Forwarding mode: a caller asked this activity to open its app directly. The user is
		// marked active first, so the default branch of onActivityResult does not close this
		// screen when the app returns.
		if(intent.getBooleanExtra("launchApp", false))
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("activeUser",true);
			editor.commit();
			// currentApp still holds its initial CALENDARS value here, because the package-name
			// checks that reassign it run at the end of onCreate. The namespaces are also still
			// null at this point.
			launchApp(currentApp);
			// finish only schedules the activity to close. Execution carries on through the rest
			// of onCreate, which still inflates the layout and wires the tiles.
			finish();
		}
		// Users who were never marked active go to the first-run screen. Its result, handled under
		// FIRST_RUN in onActivityResult, either closes the launcher or marks the user active and
		// opens the current app.
		if(settings.getBoolean("activeUser", false) == false)
		{
			Intent i = new Intent(this,first_run.class);
			startActivityForResult(i,FIRST_RUN);
		}
		/*Use the tablet layout when isTablet() reports a screen of 6.5 inches or more*/ 
		if(isTablet())
		{
			// Both layouts must contain every view id looked up below. findViewById returns null
			// for a missing id, and the setOnClickListener calls would then fail.
			setContentView(R.layout.launchpad_tablet);
		}
		else
		{
			setContentView(R.layout.launchpad);
		}
		// Each tile is a RelativeLayout that holds an icon, a label and a "get app" button. Tiles
		// declared final are referenced from the anonymous listeners below.
		final RelativeLayout filesBtn = (RelativeLayout)findViewById(R.id.files);
		final RelativeLayout calendarsBtn = (RelativeLayout)findViewById(R.id.calendars);
		final RelativeLayout planroomBtn = (RelativeLayout)findViewById(R.id.planroom);
		final RelativeLayout videoBtn = (RelativeLayout)findViewById(R.id.video);
		final RelativeLayout photoBtn = (RelativeLayout)findViewById(R.id.photo);
		final RelativeLayout dialogBtn = (RelativeLayout)findViewById(R.id.dialog);
		RelativeLayout colBtn = (RelativeLayout)findViewById(R.id.constructiononline);
		final RelativeLayout demoBtn = (RelativeLayout)findViewById(R.id.demo);
		RelativeLayout loggingBtn = (RelativeLayout)findViewById(R.id.logging);
		RelativeLayout todosBtn = (RelativeLayout)findViewById(R.id.todos);
		RelativeLayout punchlistBtn = (RelativeLayout)findViewById(R.id.punchlist);
		/*OnClick listeners for the getapp button for each app*/
		findViewById(R.id.filesGetApp).setOnClickListener(new OnClickListener() {
			// The "get app" button forwards its click to its tile, so both take the same path.
			// launchApp itself opens the store page when the app is missing.
			public void onClick(View v) {
				filesBtn.performClick();
			}
		});
		findViewById(R.id.calendarsGetApp).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				calendarsBtn.performClick();
			}
		});
		findViewById(R.id.planroomGetApp).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				planroomBtn.performClick();
			}
		});
		findViewById(R.id.videoGetApp).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				videoBtn.performClick();
			}
		});
		findViewById(R.id.photoGetApp).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				photoBtn.performClick();
			}
		});
		findViewById(R.id.dialogGetApp).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialogBtn.performClick();
			}
		});
		findViewById(R.id.loggingGetApp).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loggingBtn.performClick();
			}
		});
		findViewById(R.id.todosGetApp).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				todosBtn.performClick();
			}
		});
		findViewById(R.id.punchlistGetApp).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				punchlistBtn.performClick();
			}
		});
		// The demo tile opens a vnd.youtube URI with ACTION_VIEW. It uses the same
		// dialog-and-thread pattern as the app tiles, but does not go through launchApp.
		demoBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The dialog can be cancelled, so the user can close it even if the worker thread
				// never dismisses it.
				dialog = new ProgressDialog(launchpad.this);
				dialog.setCancelable(true);
				dialog.setMessage("Opening...");
				dialog.show();
				Thread background = new Thread(new Runnable() {
					public void run() {
						try {
							// Gives this new worker thread its own Looper. Android classes that
							// create a Handler on the calling thread require one. Looper.prepare
							// throws if it is called twice on one thread, but each click starts a
							// fresh thread.
							Looper.prepare();
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://0LytJCbisVI"));
							startActivity(intent);
							// DialogDismisser.handleDismiss is called only when the dialog field
							// is non-null and still showing. This skips the case where the user
							// has already cancelled it.
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						} catch (Exception e) {
							// Any exception during the launch is logged under the tag "Error", and
							// the dialog is closed the same way as on success. The user sees no
							// error message.
							Log.e("Error",e.getMessage());
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						}
					}
				});
				background.start();
			}
		});
		filesBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog = new ProgressDialog(launchpad.this);
				dialog.setCancelable(true);
				dialog.setMessage("Opening...");
				dialog.show();
				Thread background = new Thread(new Runnable() {
					public void run() {
						try {
							Looper.prepare();
							launchApp(FILES);
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						} catch (Exception e) {
							Log.e("Error",e.getMessage());
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						}
					}
				});
				background.start();
			}
		});
		calendarsBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog = new ProgressDialog(launchpad.this);
				dialog.setCancelable(true);
				dialog.setMessage("Opening...");
				dialog.show();
				Thread background = new Thread(new Runnable() {
					public void run() {
						try {
							Looper.prepare();
							launchApp(CALENDARS);
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						} catch (Exception e) {
							Log.e("Error",e.getMessage());
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						}
					}
				});
				background.start();
			}
		});
		dialogBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Plays the image_click animation on the tapped tile before the dialog is shown.
				v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_click));
				dialog = new ProgressDialog(launchpad.this);
				dialog.setCancelable(true);
				dialog.setMessage("Opening...");
				dialog.show();
				Thread background = new Thread(new Runnable() {
					public void run() {
						try {
							Looper.prepare();
							launchApp(DIALOG);
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						} catch (Exception e) {
							Log.e("Error",e.getMessage());
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						}
					}
				});
				background.start();
			}
		});
		// The portal image and the portal tile open the same web address. NO_HISTORY keeps the
		// browser activity off the back stack once the user leaves it, and CLEAR_WHEN_TASK_RESET
		// drops it when the task is reset.
		ImageView colImg = (ImageView)findViewById(R.id.colImage);
		colImg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog = new ProgressDialog(launchpad.this);
				dialog.setCancelable(true);
				dialog.setMessage("Opening...");
				dialog.show();
				Thread background = new Thread(new Runnable() {
					public void run() {
						try {
							Looper.prepare();
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/"));
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							startActivity(intent);
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						} catch (Exception e) {
							Log.e("Error",e.getMessage());
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						}
					}
				});
				background.start();
			}
		});
		colBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog = new ProgressDialog(launchpad.this);
				dialog.setCancelable(true);
				dialog.setMessage("Opening...");
				dialog.show();
				Thread background = new Thread(new Runnable() {
					public void run() {
						try {
							Looper.prepare();
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/"));
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							startActivity(intent);
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						} catch (Exception e) {
							Log.e("Error",e.getMessage());
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						}
					}
				});
				background.start();
			}
		});
		planroomBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog = new ProgressDialog(launchpad.this);
				dialog.setCancelable(true);
				dialog.setMessage("Opening...");
				dialog.show();
				Thread background = new Thread(new Runnable() {
					public void run() {
						try {
							Looper.prepare();
							launchApp(PLANROOM);
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						} catch (Exception e) {
							Log.e("Error",e.getMessage());
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						}
					}
				});
				background.start();
			}
		});
		videoBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog = new ProgressDialog(launchpad.this);
				dialog.setCancelable(true);
				dialog.setMessage("Opening...");
				dialog.show();
				Thread background = new Thread(new Runnable() {
					public void run() {
						try {
							Looper.prepare();
							launchApp(VIDEO);
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						} catch (Exception e) {
							Log.e("Error",e.getMessage());
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						}
					}
				});
				background.start();
			}
		});
		photoBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog = new ProgressDialog(launchpad.this);
				dialog.setCancelable(true);
				dialog.setMessage("Opening...");
				dialog.show();
				Thread background = new Thread(new Runnable() {
					public void run() {
						try {
							Looper.prepare();
							launchApp(PHOTO);
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						} catch (Exception e) {
							Log.e("Error",e.getMessage());
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						}
					}
				});
				background.start();
			}
		});
		loggingBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog = new ProgressDialog(launchpad.this);
				dialog.setCancelable(true);
				dialog.setMessage("Opening...");
				dialog.show();
				Thread background = new Thread(new Runnable() {
					public void run() {
						try {
							Looper.prepare();
							launchApp(LOGGING);
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						} catch (Exception e) {
							Log.e("Error",e.getMessage());
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						}
					}
				});
				background.start();
			}
		});
		todosBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog = new ProgressDialog(launchpad.this);
				dialog.setCancelable(true);
				dialog.setMessage("Opening...");
				dialog.show();
				Thread background = new Thread(new Runnable() {
					public void run() {
						try {
							Looper.prepare();
							launchApp(TODOS);
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						} catch (Exception e) {
							Log.e("Error",e.getMessage());
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						}
					}
				});
				background.start();
			}
		});
		punchlistBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog = new ProgressDialog(launchpad.this);
				dialog.setCancelable(true);
				dialog.setMessage("Opening...");
				dialog.show();
				Thread background = new Thread(new Runnable() {
					public void run() {
						try {
							Looper.prepare();
							launchApp(PUNCHLIST);
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						} catch (Exception e) {
							Log.e("Error",e.getMessage());
							if(dialog != null && dialog.isShowing())
								DialogDismisser.handleDismiss(dialog);
						}
					}
				});
				background.start();
			}
		});
		// Updates the tiles to show install state. For each installed package, its tile gets the
		// "active" icon and a dark grey label, and its "get app" button is hidden. Tiles for
		// packages that are not installed keep the look defined in the layout.
		ArrayList<PInfo> list = this.getPackages();
		for(int x=0;x<list.size();x++)
		{
			Log.e("app package name: ",list.get(x).pname);
			// Matches are case-insensitive, and each package is compared against every tile. Each
			// entry still matches at most one tile, because the names are distinct.
			if(list.get(x).pname.equalsIgnoreCase("uda.onsitephoto"))
			{
				((ImageView)findViewById(R.id.photoIcon)).setImageDrawable(getResources().getDrawable(R.drawable.photo_active_52px));
				((TextView)findViewById(R.id.photoText)).setTextColor(Color.parseColor("#444444"));
				((Button)findViewById(R.id.photoGetApp)).setVisibility(View.GONE);
			}
			if(list.get(x).pname.equalsIgnoreCase("uda.onsitevideo"))
			{
				((ImageView)findViewById(R.id.videoIcon)).setImageDrawable(getResources().getDrawable(R.drawable.video_active_52px));
				((TextView)findViewById(R.id.videoText)).setTextColor(Color.parseColor("#444444"));
				((Button)findViewById(R.id.videoGetApp)).setVisibility(View.GONE);
			}
			if(list.get(x).pname.equalsIgnoreCase("uda.onsitefiles"))
			{
				((ImageView)findViewById(R.id.filesIcon)).setImageDrawable(getResources().getDrawable(R.drawable.files_active_52px));
				((TextView)findViewById(R.id.filesText)).setTextColor(Color.parseColor("#444444"));
				((Button)findViewById(R.id.filesGetApp)).setVisibility(View.GONE);
			}
			if(list.get(x).pname.equalsIgnoreCase("uda.onsiteplanroom"))
			{
				((ImageView)findViewById(R.id.planroomIcon)).setImageDrawable(getResources().getDrawable(R.drawable.planroom_active_52px));
				((TextView)findViewById(R.id.planroomText)).setTextColor(Color.parseColor("#444444"));
				((Button)findViewById(R.id.planroomGetApp)).setVisibility(View.GONE);
			}
			if(list.get(x).pname.equalsIgnoreCase("uda.onsitedialog"))
			{
				((ImageView)findViewById(R.id.dialogIcon)).setImageDrawable(getResources().getDrawable(R.drawable.dialog_active_52px));
				((TextView)findViewById(R.id.dialogText)).setTextColor(Color.parseColor("#444444"));
				((Button)findViewById(R.id.dialogGetApp)).setVisibility(View.GONE);
			}
			// Both logging variants light up the same tile. The namespace records which package
			// launchApp should target, and the full variant is preferred over "nocam".
			if(list.get(x).pname.equalsIgnoreCase("uda.projectlogging") || list.get(x).pname.equalsIgnoreCase("uda.projectloggingnocam"))
			{
				// Skips any further change once the full variant has been chosen. For example, if
				// both are installed, the list yields "uda.projectlogging" first and the namespace
				// is set to it. The later "uda.projectloggingnocam" entry then fails this test.
				if(loggingNamespace == null || !loggingNamespace.equals("uda.projectlogging"))
				{
					// Upgrade path: if the "nocam" variant was recorded earlier and the full
					// package arrives afterwards, the full package replaces it. Otherwise the
					// first variant seen is kept as it is.
					if(loggingNamespace != null && loggingNamespace.equals("uda.projectloggingnocam") && list.get(x).pname.equals("uda.projectlogging"))
					{
						loggingNamespace = "uda.projectlogging";
					}
					else
					{
						loggingNamespace = list.get(x).pname;
					}
					((ImageView)findViewById(R.id.loggingIcon)).setImageDrawable(getResources().getDrawable(R.drawable.logging_active_52px));
					((TextView)findViewById(R.id.loggingText)).setTextColor(Color.parseColor("#444444"));
					((Button)findViewById(R.id.loggingGetApp)).setVisibility(View.GONE);
				}
			}
			// Same selection rule as for logging. The full "uda.onsitetodos" wins over
			// "uda.onsitetodosnocam" whichever way round they arrive, and only one namespace is
			// kept.
			if(list.get(x).pname.equalsIgnoreCase("uda.onsitetodos") || list.get(x).pname.equalsIgnoreCase("uda.onsitetodosnocam"))
			{
				if(todosNamespace == null || !todosNamespace.equals("uda.onsitetodos"))
				{
					if(todosNamespace != null && todosNamespace.equals("uda.onsitetodosnocam") && list.get(x).pname.equals("uda.onsitetodos"))
					{
						todosNamespace = "uda.onsitetodos";
					}
					else
					{
						todosNamespace = list.get(x).pname;
					}
					((ImageView)findViewById(R.id.todosIcon)).setImageDrawable(getResources().getDrawable(R.drawable.todos_active_52px));
					((TextView)findViewById(R.id.todosText)).setTextColor(Color.parseColor("#444444"));
					((Button)findViewById(R.id.todosGetApp)).setVisibility(View.GONE);
				}
			}
			if(list.get(x).pname.equalsIgnoreCase("uda.onsitecalendars"))
			{
				((ImageView)findViewById(R.id.calendarsIcon)).setImageDrawable(getResources().getDrawable(R.drawable.cal_active_52px));
				((TextView)findViewById(R.id.calendarsText)).setTextColor(Color.parseColor("#444444"));
				((Button)findViewById(R.id.calendarsGetApp)).setVisibility(View.GONE);
			}
			if(list.get(x).pname.equalsIgnoreCase("uda.onsitepunchlist"))
			{
				((ImageView)findViewById(R.id.punchlistIcon)).setImageDrawable(getResources().getDrawable(R.drawable.punchlist_active_52px));
				((TextView)findViewById(R.id.punchlistText)).setTextColor(Color.parseColor("#444444"));
				((Button)findViewById(R.id.punchlistGetApp)).setVisibility(View.GONE);
			}
		}
		// Highlights the tile of the package this code runs in, with a blue label, and records it
		// in currentApp. Only one of these checks can match, since a package has one name. If none
		// matches, currentApp stays CALENDARS.
		String packageName = this.getPackageName();
		if(packageName.equalsIgnoreCase("uda.onsitephoto"))
		{
			((TextView)findViewById(R.id.photoText)).setTextColor(Color.parseColor("#0099CC"));
			currentApp = PHOTO;
		}
		if(packageName.equalsIgnoreCase("uda.onsitevideo"))
		{
			((TextView)findViewById(R.id.videoText)).setTextColor(Color.parseColor("#0099CC"));
			currentApp = VIDEO;
		}
		if(packageName.equalsIgnoreCase("uda.onsitefiles"))
		{
			((TextView)findViewById(R.id.filesText)).setTextColor(Color.parseColor("#0099CC"));
			currentApp = FILES;
		}
		if(packageName.equalsIgnoreCase("uda.onsiteplanroom"))
		{
			((TextView)findViewById(R.id.planroomText)).setTextColor(Color.parseColor("#0099CC"));
			currentApp = PLANROOM;
		}
		if(packageName.equalsIgnoreCase("uda.onsitedialog"))
		{
			((TextView)findViewById(R.id.dialogText)).setTextColor(Color.parseColor("#0099CC"));
			currentApp = DIALOG;
		}
		// Either logging variant counts as the logging app, and likewise either to-do variant
		// counts as the to-do app. Both variants of one pair share one tile and one code.
		if(packageName.equalsIgnoreCase("uda.projectlogging") || packageName.equalsIgnoreCase("uda.projectloggingnocam"))
		{
			((TextView)findViewById(R.id.loggingText)).setTextColor(Color.parseColor("#0099CC"));
			currentApp = LOGGING;
		}
		if(packageName.equalsIgnoreCase("uda.onsitetodos") || packageName.equalsIgnoreCase("uda.onsitetodosnocam"))
		{
			((TextView)findViewById(R.id.todosText)).setTextColor(Color.parseColor("#0099CC"));
			currentApp = TODOS;
		}
		if(packageName.equalsIgnoreCase("uda.onsitecalendars"))
		{
			((TextView)findViewById(R.id.calendarsText)).setTextColor(Color.parseColor("#0099CC"));
			currentApp = CALENDARS;
		}
		if(packageName.equalsIgnoreCase("uda.onsitepunchlist"))
		{
			((TextView)findViewById(R.id.punchlistText)).setTextColor(Color.parseColor("#0099CC"));
			currentApp = PUNCHLIST;
		}
	}
	/**
	 * Estimates the physical screen diagonal in inches from the pixel size and the per-axis dpi. A
	 * diagonal of 6.5 inches or more counts as a tablet. Any Throwable is logged and treated as
	 * "not a tablet".
	 */
	public boolean isTablet() { 
		boolean isTablet = false;
		try {
			DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
			float widthDpi = dm.xdpi;
			float heightDpi = dm.ydpi;
			// Example: 1280×800 px at 160 dpi gives 8.0 by 5.0 inches, so the diagonal is √(64+25)
			// ≈ 9.43 and the screen is a tablet. At 1080×1920 px and 440 dpi the sides are about
			// 2.45 and 4.36 inches, so the diagonal is about 5.0 and it is not a tablet.
			float widthInches = dm.widthPixels / widthDpi;
			float heightInches = dm.heightPixels / heightDpi;
			// The math uses float division. A zero dpi value gives an infinite side length rather
			// than an exception, and that infinite diagonal passes the 6.5 test.
			double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
			if(diagonalInches >= 6.5){
				// 6.5inch device or bigger
			    isTablet = true;
			}
		}
		catch(Throwable t) { 
			Log.e("Screen Error", "Failed to compute screen size", t);
		}
		return isTablet;
	}
	/**
	 * On each configuration change this delivers, tablets follow the sensor's orientation and
	 * smaller screens are locked to portrait. It does not inflate the layout again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)  
	{
	  super.onConfigurationChanged(newConfig);
	  Log.e("Orientation Change","#"+getResources().getConfiguration().screenLayout);
	  if (isTablet()) {
		  Log.e("Screen","Is Tablet");
		  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		//Tablet
	  } else {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		  Log.e("Screen","Not a tablet");
		  //Not Tablet
	  }
	}
	/**
	 * Starts the app for code whichOne (0–8). The target activity is looked up by explicit
	 * component; if the lookup fails, a store intent is used instead. When the app is found, it is
	 * started for a result with the saved login extras. A store intent is started with a plain
	 * startActivity.
	 */
	private void launchApp(int whichOne)
	{
		/*Launch the app based on number passed to method*/ 
		String PREFS_NAME = "DefaultSettings";
	    // This local reads the same "DefaultSettings" file as the field. A missing email or
	    // password comes back as an empty string, and a missing activeUser as false.
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME,0);
		String email = settings.getString("EMAIL", "");
		String password = settings.getString("PASSWORD", "");
		boolean activeUser = settings.getBoolean("activeUser",false);
		// This custom-action intent is kept only when a component is found and set on it. Every
		// fallback path replaces it with a fresh ACTION_VIEW intent. A whichOne outside 0–8
		// matches no branch, so this bare intent goes to startActivity.
		Intent intent = new Intent("mycustomintent");
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		boolean valid = false;
		if(whichOne == VIDEO)
		{
			// getActivityInfo throws NameNotFoundException when the package or activity is absent.
			// That exception, not the null check, is what sends the user to the details page. Most
			// apps use "<package>.Radio_Group" as their entry activity; the logging and punchlist
			// apps use "<package>.main".
			ComponentName cn = new ComponentName("uda.onsitevideo","uda.onsitevideo.Radio_Group");
			try {
				ActivityInfo info = getPackageManager().getActivityInfo(cn,0);
				if(info != null)
				{
					valid = true;
					intent.setComponent(cn);
				}
				else
				{
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsitevideo"));
		        	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				}
			} catch (NameNotFoundException e) {
				e.printStackTrace();
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsitevideo"));
	        	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			}
		}
		else if(whichOne == FILES)
		{
			ComponentName cn = new ComponentName("uda.onsitefiles","uda.onsitefiles.Radio_Group");
			try {
				ActivityInfo info = getPackageManager().getActivityInfo(cn,0);
				if(info != null)
				{
					valid = true;
					intent.setComponent(cn);
				}
				else
				{
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsitefiles"));
        			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				}
			} catch (NameNotFoundException e) {
				e.printStackTrace();
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsitefiles"));
        		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			}
		}
		else if(whichOne == PHOTO)
		{
			ComponentName cn = new ComponentName("uda.onsitephoto","uda.onsitephoto.Radio_Group");
			try {
				ActivityInfo info = getPackageManager().getActivityInfo(cn,0);
				if(info != null)
				{
					valid = true;
					intent.setComponent(cn);
				}
				else
				{
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsitephoto"));
			        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				}
			} catch (NameNotFoundException e) {
				e.printStackTrace();
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsitephoto"));
		        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			}
		}
		else if(whichOne == PLANROOM)
		{
			ComponentName cn = new ComponentName("uda.onsiteplanroom","uda.onsiteplanroom.Radio_Group");
			try {
				ActivityInfo info = getPackageManager().getActivityInfo(cn,0);
				if(info != null)
				{
					valid = true;
					intent.setComponent(cn);
				}
				else
				{
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsiteplanroom"));
			        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				}
			} catch (NameNotFoundException e) {
				e.printStackTrace();
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsiteplanroom"));
		        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			}
		}
		else if(whichOne == DIALOG)
		{
			ComponentName cn = new ComponentName("uda.onsitedialog","uda.onsitedialog.Radio_Group");
			try {
				ActivityInfo info = getPackageManager().getActivityInfo(cn,0);
				if(info != null)
				{
					valid = true;
					intent.setComponent(cn);
				}
				else
				{
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsitedialog"));
			        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				}
			} catch (NameNotFoundException e) {
				e.printStackTrace();
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsitedialog"));
		        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			}
		}
		else if(whichOne == LOGGING)
		{
			// The logging and to-do apps resolve their package from the namespace chosen in
			// onCreate. If the namespace is null because neither variant is installed, or if the
			// lookup fails, the user gets a store search by publisher instead of one app's details
			// page.
			try {
				if(loggingNamespace != null)
				{
					// Example: with loggingNamespace "uda.projectloggingnocam", the component
					// becomes "uda.projectloggingnocam/.main".
					ComponentName cn = new ComponentName(loggingNamespace,loggingNamespace+".main");
					ActivityInfo info = getPackageManager().getActivityInfo(cn,0);
					if(info != null)
					{
						valid = true;
						intent.setComponent(cn);
					}
					else
					{
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Publisher"));
				        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					}
				}
				else
				{
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Publisher"));
			        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				}
			} catch (NameNotFoundException e) {
				e.printStackTrace();
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Publisher"));
		        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			}
		}
		else if(whichOne == TODOS)
		{
			try {
				if(todosNamespace != null){
					// The to-do entry point is "<namespace>.Radio_Group". For example,
					// "uda.onsitetodos" resolves to "uda.onsitetodos.Radio_Group".
					ComponentName cn = new ComponentName(todosNamespace,todosNamespace+".Radio_Group");
					ActivityInfo info = getPackageManager().getActivityInfo(cn,0);
					if(info != null)
					{
						valid = true;
						intent.setComponent(cn);
					}
					else
					{
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Publisher"));
				        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					}
				}
				else
				{
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Publisher"));
			        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				}
			} catch (NameNotFoundException e) {
				e.printStackTrace();
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Publisher"));
		        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			}
		}
		else if(whichOne == CALENDARS)
		{
			ComponentName cn = new ComponentName("uda.onsitecalendars","uda.onsitecalendars.Radio_Group");
			try {
				ActivityInfo info = getPackageManager().getActivityInfo(cn,0);
				if(info != null)
				{
					valid = true;
					intent.setComponent(cn);
				}
				else
				{
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsitecalendars"));
			        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				}
			} catch (NameNotFoundException e) {
				e.printStackTrace();
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsitecalendars"));
		        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			}
		}
		else if(whichOne == PUNCHLIST)
		{
			// Punchlist is the only fixed-package app whose entry activity is ".main" rather than
			// ".Radio_Group".
			ComponentName cn = new ComponentName("uda.onsitepunchlist","uda.onsitepunchlist.main");
			try {
				ActivityInfo info = getPackageManager().getActivityInfo(cn,0);
				if(info != null)
				{
					valid = true;
					intent.setComponent(cn);
				}
				else
				{
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsitepunchlist"));
			        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				}
			} catch (NameNotFoundException e) {
				e.printStackTrace();
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsitepunchlist"));
		        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			}
		}
		// valid is true only when getActivityInfo returned an activity, so getComponent is
		// non-null on this path.
		if(valid)
		{
			intent.putExtra("EMAIL", email);
			// The stored password is added only when the target package is signed with the same
			// certificate as this one. Email and activeUser are sent to any target that was found.
			if(getPackageManager().checkSignatures(getPackageName(), intent.getComponent().getPackageName()) == PackageManager.SIGNATURE_MATCH)
				intent.putExtra("PASSWORD", password);
			intent.putExtra("activeUser", activeUser);
			// startLaunchpad is passed as the string "false", not a boolean. launchApp true is the
			// same extra that this activity's onCreate reads to switch into forwarding mode.
			intent.putExtra("startLaunchpad", "false");
			intent.putExtra("launchApp", true);
			// The request code is the app code itself, so the result arrives in the default branch
			// of onActivityResult.
			startActivityForResult(intent,whichOne);
		}
		else
		{
			// Store and search intents are started without waiting for a result.
			startActivity(intent);
		    Log.v("App "+whichOne, "Not Available");
		}
	}
	
	/**
	 * Handles results from two sources: the first-run screen, under FIRST_RUN, and apps started by
	 * launchApp, under codes 0–8. This relies on the settings field that onCreate assigned.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		Log.v("Result in launchpad", requestCode+", "+resultCode);
		switch(requestCode) {
		case (FIRST_RUN):
		  // Result codes 2 and 1111 from the first-run screen close the launcher. Any other code,
		  // including a cancel, counts as completed setup.
		  if ((resultCode == 2)||(resultCode == 1111)) {
		      finish();
		  }
		  else {
			  // commit writes the flag synchronously. The flag is therefore stored before
			  // launchApp runs and before any later result check reads it.
			  SharedPreferences.Editor editor = settings.edit();
			  editor.putBoolean("activeUser",true);
			  editor.commit();
			  launchApp(currentApp);
		  }
		  break;
		default:
			// After an app returns, the launcher stays open only if the user is marked active.
			// Otherwise it closes.
			if(settings.getBoolean("activeUser", false) == false)
			{
				finish();
			}
			break;
		}
	}
	/**
	 * Record for one installed family app. Only appname and pname are filled, by getInstalledApps.
	 * The version fields keep their defaults of "" and 0.
	 */
	class PInfo {
	    private String appname = "";
	    private String pname = "";
	    private String versionName = "";
	    private int versionCode = 0;
	    /**
	     * Writes one tab-separated line to the verbose log under the tag "App". It has no other
	     * effect.
	     */
	    private void prettyPrint() {
	     Log.v("App", (appname + "\t" + pname + "\t" + versionName + "\t" + versionCode));  
	    }
	}
}
