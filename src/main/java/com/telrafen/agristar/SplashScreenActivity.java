package com.telrafen.agristar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashScreenActivity extends Activity {
   /** Called when the activity is first created. */
   @Override 
   protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen); 
        SplashThread startThread = new SplashThread(); 
        startThread.start(); 
   } 
   
   @Override
   protected void onPause() {
	   super.onPause();
	   finish(); // prevent user from backing out of Splash Screen
   }
   
   /**
    * Runs off the UI thread so the wait does not hold up drawing the splash.
    */
   private class SplashThread extends Thread { 
       
       public SplashThread() { 
      
       }
      
   @Override
   public void run() {
        try {
              // Shows the splash for 1.75 seconds.
              sleep(1750); 
         } catch (java.lang.InterruptedException e) {
              // The finally block still runs after this return, so an interrupt opens the storage
              // list at once.
              return;
        } finally {
	           Intent startThreadIntent = new Intent("com.telrafen.agristar.STORAGE_LIST");
	           // Not once the user has left the splash: onPause has finished it.
	           if (!isFinishing())
	               startActivity(startThreadIntent);
	           return;
        }
   }
  }
}
