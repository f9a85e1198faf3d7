package com.mobai.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameView;

/**
 * The MIDlet: shows the game canvas and ends the application when the game asks to.
 */
public class GameMidlet extends MIDlet {
   private GameView view;
   private boolean exited;

   protected void startApp() {
      // The view is built only once, so a resume after pauseApp shows the same game instead of a
      // new one.
      if (this.view == null) {
         this.view = new GameView(this);
      }
      Display.getDisplay(this).setCurrent(this.view);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   /**
    * Called on every pass of the game loop while an exit is pending; only the first call acts.
    * With moreGames the portal address is handed to the phone before quitting.
    */
   public void exitApp(boolean moreGames) {
      if (this.exited) {
         return;
      }
      // Set before the request, so every later loop pass returns at once even if platformRequest
      // throws.
      this.exited = true;
      if (moreGames) {
         try {
            platformRequest("http://d.cn");
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      // notifyDestroyed does not call destroyApp itself, so the call here is the only one made.
      destroyApp(true);
      notifyDestroyed();
   }
}
