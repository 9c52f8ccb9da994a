/*
 * Android application object that starts Crashlytics crash reporting through Fabric at launch. It
 * also holds process-wide state that screens share through plain accessors: a stack of integers, a
 * countdown counter and three completion flags.
 */
package uda.onsitecalendars;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Stack;

public class AppContainer extends Application{
	public Stack<Integer> RadioGroupBackStack;
	private int waitNum;
	private boolean done1;
	private boolean done2;
	private boolean done3;

	@Override
	public void onCreate(){
		super.onCreate();
		Fabric.with(this, new Crashlytics());

	}
	/**
	 * Has no lower bound, so the counter goes below zero if this is called more times than
	 * setWaitNum allowed for.
	 */
	public void decrementWaitNum(){
		waitNum--;
	}
	public int getWaitNum(){
		return waitNum;
	}
	public void setWaitNum(int to){
		waitNum=to;
	}
	public boolean isDone2() {
		return done2;
	}
	public void setDone2(boolean done2) {
		this.done2 = done2;
	}
	public boolean isDone3() {
		return done3;
	}
	public void setDone3(boolean done3) {
		this.done3 = done3;
	}
	public boolean isDone1() {
		return done1;
	}
	public void setDone1(boolean done1) {
		this.done1 = done1;
	}
}
