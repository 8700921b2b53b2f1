/*
 * Runs a full-screen canvas that keeps an ordered list of Form screens, turns key presses into
 * pending flags and drives a fixed-rate loop on its own thread. start builds a 176x208 back
 * buffer, clears the screen list, starts event handling and launches run. On each pass, run calls
 * processInput, which hands at most one key to the current screen, repaints when any screen has
 * deferred items, then ticks every screen. paint draws only those deferred items into the back
 * buffer and copies it to the display. State is shared through static fields, and static methods
 * reach the canvas through instance.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Desktop extends FullCanvas implements Runnable {
   /**
    * Target length of one loop pass in milliseconds; run sleeps for whatever part of it
    * processInput and the garbage-collection check did not use.
    */
   public static long frameDelay = 125L;
   public static long frameStart;
   public static boolean stopped;
   public static short canvasWidth;
   public static short canvasHeight;
   public static short clipY;
   public static short clipWidth;
   public static short clipX;
   public static short clipHeight;
   /**
    * Raw code of the latest pressed or repeated key, or -666 when none is pending.
    */
   public static int lastKeyCode;
   /**
    * These flags are set by handleKeyCode or markSpecialKey and cleared only by resetKeys after
    * processInput delivers a key; keyReleased leaves them alone.
    */
   public static boolean leftHeld;
   public static boolean rightHeld;
   public static boolean upHeld;
   public static boolean downHeld;
   public static boolean fireHeld;
   public static boolean softKey2Held;
   public static boolean softKey1Held;
   public static Graphics backGraphics;
   public static Image backBuffer;
   public static boolean needsRedraw;
   /**
    * paint returns at once until start has created the back buffer and set this.
    */
   public static boolean ready;
   public static Display display;
   /**
    * Insertion order sets the order that showPreviousScreen, showNextScreen and removeScreen cycle
    * through.
    */
   public static Vector screens = new Vector();
   public static Form currentScreen;
   public static Desktop instance;

   public Desktop() {
      // Static methods such as setCurrentScreen call instance.requestRepaint, so an instance must
      // exist before they run.
      instance = this;
   }

   public final int getWidth() {
      return canvasWidth;
   }

   public final int getHeight() {
      return canvasHeight;
   }

   public static final int getCanvasWidth() {
      return canvasWidth;
   }

   public static final int getCanvasHeight() {
      return canvasHeight;
   }

   /**
    * Each of these three codes is the same code processInput later sends for that flag, so marking
    * a key here delivers it on the next loop pass.
    */
   public static final void markSpecialKey(int keyCode) {
      switch(keyCode) {
      case -268435446:
         softKey1Held = true;
         break;
      case -268435445:
         softKey2Held = true;
         break;
      case -268435444:
         fireHeld = true;
      }

   }

   public static final void updateAllScreens() {
      try {
         Enumeration elements = screens.elements();

         while(elements.hasMoreElements()) {
            // Each element is cast to Form, so a non-Form element throws and ends the loop through
            // the catch.
            Widget screen = (Form)elements.nextElement();
            if(screen != null) {
               screen.invalidate();
            }
         }
      } catch (Exception e) {
         // A failure on one screen stops invalidation of the screens after it; the error is
         // dropped.
         ;
      }

   }

   public static final void clearScreens() {
      if(screens != null) {
         screens.removeAllElements();
      }

      // The event queue is emptied too, so no queued event reaches a removed screen.
      Widget.clearEvents();
      currentScreen = null;
   }

   public static final void tickAllScreens() {
      try {
         Enumeration elements = screens.elements();

         while(elements.hasMoreElements()) {
            ContainerComponent screen = (Form)elements.nextElement();
            if(screen != null) {
               screen.update();
            }
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Other screens' deferred items are painted only when visible is set, but are cleared either
    * way so they never build up. The current screen is skipped in the loop and drawn last.
    */
   public static final void paintScreens(Graphics graphics) {
      try {
         Enumeration elements = screens.elements();

         while(elements.hasMoreElements()) {
            Form screen = (Form)elements.nextElement();
            if(screen != null && screen != currentScreen) {
               if(!screen.deferredItems.isEmpty()) {
                  if(screen.visible) {
                     Enumeration items = screen.deferredItems.elements();

                     while(items.hasMoreElements()) {
                        screen.paintTarget((Widget)items.nextElement(), graphics, 0);
                     }
                  }

                  screen.deferredItems.removeAllElements();
               }
            }
         }

         // the current screen is painted last so it ends up on top
         Form current = currentScreen;
         // Unlike other screens, the current screen's deferred items are painted whether or not
         // its visible flag is set.
         if(current != null && !current.deferredItems.isEmpty()) {
            Enumeration items = current.deferredItems.elements();

            while(items.hasMoreElements()) {
               current.paintTarget((Widget)items.nextElement(), graphics, 0);
            }

            current.deferredItems.removeAllElements();
         }
      } catch (Exception e) {
         ;
      }

   }

   public static final boolean noPendingRepaint() {
      try {
         Enumeration elements = screens.elements();

         // Returns false at the first screen with deferred items; an empty list, or an exception
         // such as a null element, gives true.
         do {
            if(!elements.hasMoreElements()) {
               return true;
            }
         } while(((Form)elements.nextElement()).deferredItems.isEmpty());

         return false;
      } catch (Exception e) {
         return true;
      }
   }

   public static final void setCurrentScreen(Form screen) {
      // Passing null or the screen that is already current does nothing, so no event 3 or 2 is
      // sent twice.
      if(screen != null && screen != currentScreen) {
         if(currentScreen != null) {
            currentScreen.sendEvent(3, 0, 0);
            currentScreen.focused = false;
         }

         currentScreen = screen;
         currentScreen.sendEvent(2, 0, 0);
         currentScreen.focused = true;
         updateAllScreens();
         // Repaints synchronously through instance, so this must not run before the constructor or
         // start has set it.
         instance.requestRepaint();
      }

   }

   public static final void showPreviousScreen() {
      // Needs at least two screens and a current screen in the list; otherwise nothing changes.
      if(screens.size() >= 2) {
         int index = screens.indexOf(currentScreen);
         if(index != -1) {
            --index;
            // Wraps from the first screen to the last: with three screens, index 0 becomes -1 and
            // then 2.
            if(index < 0) {
               index = screens.size() - 1;
            }

            try {
               setCurrentScreen((Form)screens.elementAt(index));
            } catch (Exception e) {
               // An exception leaves no screen current rather than a half-switched one.
               currentScreen = null;
            }

         }
      }
   }

   public static final void showNextScreen() {
      if(screens.size() >= 2) {
         int index = screens.indexOf(currentScreen);
         if(index != -1) {
            ++index;
            // Wraps from the last screen to the first: with three screens, index 2 becomes 3 and
            // then 0.
            if(index >= screens.size()) {
               index = 0;
            }

            try {
               setCurrentScreen((Form)screens.elementAt(index));
            } catch (Exception e) {
               currentScreen = null;
            }

         }
      }
   }

   public static final void pushScreen(Form screen) {
      if(screen != null) {
         // A screen already in the list keeps its position and only becomes current again.
         if(!screens.contains(screen)) {
            screens.addElement(screen);
         }

         setCurrentScreen(screen);
      }
   }

   public static final void removeScreen(Form screen) {
      if(screen != null) {
         if(screens.contains(screen)) {
            if(currentScreen == screen) {
               screen.sendEvent(3, 0, 0);
               screen.focused = false;
               currentScreen = null;
            }

            // The screen is removed before the index lookup below, so indexOf returns -1, index
            // becomes -2 and then size-1, and the last remaining screen becomes current.
            screens.removeElement(screen);
            screen.modal = false;
            screen.sendEvent(6, 0, 0);
            if(!screens.isEmpty()) {
               int index = screens.indexOf(screen);
               --index;
               if(index < 0) {
                  index = screens.size() - 1;
               }

               try {
                  // Focus moves here without setCurrentScreen because currentScreen may already be
                  // null, which skips sending event 3.
                  currentScreen = (Form)screens.elementAt(index);
                  currentScreen.sendEvent(2, 0, 0);
                  currentScreen.focused = true;
               } catch (Exception e) {
                  currentScreen = null;
               }
            }

            updateAllScreens();
            instance.requestRepaint();
         }
      }
   }

   public void handleKeyCode(int keyCode) {
      lastKeyCode = keyCode;
      switch(keyCode) {
      case -7:
      case Canvas.KEY_NUM3:
         // A soft key clears every direction and fire flag, so processInput's priority order
         // cannot deliver a stale direction in its place.
         softKey1Held = true;
         fireHeld = false;
         downHeld = false;
         upHeld = false;
         rightHeld = false;
         leftHeld = false;
         return;
      case -6:
      case Canvas.KEY_NUM1:
         softKey2Held = true;
         fireHeld = false;
         downHeld = false;
         upHeld = false;
         rightHeld = false;
         leftHeld = false;
         return;
      case Canvas.KEY_NUM2:
         // Opposite directions cancel: pressing up clears down, and left and right work the same
         // way.
         upHeld = true;
         downHeld = false;
         return;
      case Canvas.KEY_NUM4:
         leftHeld = true;
         rightHeld = false;
         return;
      case Canvas.KEY_NUM5:
         fireHeld = true;
         return;
      case Canvas.KEY_NUM6:
         leftHeld = false;
         rightHeld = true;
         return;
      case Canvas.KEY_NUM8:
         downHeld = true;
         upHeld = false;
         return;
      default:
         // other keys are mapped through the device's game actions
         int action;
         try {
            // getGameAction throws for codes that are not valid keys; the raw code is then used as
            // the action. lastKeyCode keeps the raw code, so keys without an action stay apart.
            action = getGameAction(keyCode);
         } catch (Exception e) {
            action = keyCode;
         }

         switch(action) {
         case Canvas.UP:
            upHeld = true;
            downHeld = false;
            return;
         case Canvas.LEFT:
            leftHeld = true;
            rightHeld = false;
            return;
         case Canvas.RIGHT:
            leftHeld = false;
            rightHeld = true;
            return;
         case Canvas.DOWN:
            downHeld = true;
            upHeld = false;
            return;
         // Fire falls through to the empty default, leaving the other flags as they were;
         // unmatched actions set no flag and are delivered through lastKeyCode.
         case Canvas.FIRE:
            fireHeld = true;
         default:
         }
      }
   }

   public void keyPressed(int keyCode) {
      this.handleKeyCode(keyCode);
   }

   public void keyRepeated(int keyCode) {
      this.handleKeyCode(keyCode);
   }

   /**
    * Flags are consumed per loop pass, so releasing a key needs no handling.
    */
   public void keyReleased(int keyCode) {
   }

   // -666 marks "no key pending"
   public static void resetKeys() {
      leftHeld = false;
      rightHeld = false;
      upHeld = false;
      downHeld = false;
      fireHeld = false;
      softKey2Held = false;
      softKey1Held = false;
      lastKeyCode = -666;
   }

   public void showNotify() {
      updateAllScreens();
   }

   public void hideNotify() {
   }

   /**
    * Synchronized so that two paint calls never draw into the shared back buffer at once.
    */
   public synchronized void paint(Graphics graphics) {
      try {
         if(!ready) {
            return;
         }

         if(needsRedraw) {
            // Undoes any offset left by setOrigin so that screens draw from the top-left corner of
            // the back buffer.
            backGraphics.translate(-backGraphics.getTranslateX(), -backGraphics.getTranslateY());
            needsRedraw = false;
            setClipRect(0, 0, canvasWidth, canvasHeight);
            paintScreens(backGraphics);
            graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         }
      } catch (Exception e) {
         FormLoader.errorLog = new StringBuffer().append("  Paint:").append(e.getMessage()).toString();
      } catch (VirtualMachineError e) {
         // On a VM error such as running out of memory, the frame is dropped and collection is
         // requested; the next paint redraws.
         collectGarbage();
      } finally {
         // Set in finally, so the flag is back on even after a failed or skipped paint.
         needsRedraw = true;
      }

   }

   public static final void setOrigin(int x, int y) {
      // translate is relative, so the current offset is subtracted: at offset 10 a request for 4
      // translates by -6.
      backGraphics.translate(x - backGraphics.getTranslateX(), y - backGraphics.getTranslateY());
   }

   public static final void setClipRect(int x, int y, int width, int height) {
      // The clip is kept in shorts, so values above 32767 wrap when cast.
      clipX = (short)x;
      clipY = (short)y;
      clipWidth = (short)width;
      clipHeight = (short)height;
      backGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public void start(Display newDisplay) {
      display = newDisplay;
      instance = this;
      display.setCurrent(this);
      // The canvas size is fixed here rather than read from the device; sizeChanged adjusts it
      // later.
      canvasWidth = 176;
      canvasHeight = 208;
      backBuffer = Image.createImage(canvasWidth, canvasHeight);
      backGraphics = backBuffer.getGraphics();
      needsRedraw = true;
      ready = true;
      currentScreen = null;
      if(screens != null) {
         screens.removeAllElements();
      }

      // Events start before the loop thread, so nextEvent has a queue from the first pass.
      Widget.startEvents(display, this);
      (new Thread(this)).start();
   }

   public ItemSlot nextEvent() {
      return Widget.nextEvent();
   }

   public static final void postEvent(Widget target, int event, int param1, int param2) {
      Widget.postEvent(target, event, param1, param2);
   }

   public static final void clearEvents() {
      Widget.clearEvents();
   }

   private final void processInput() {
      // Only one key is delivered per pass, in the priority order left, right, up, down, fire,
      // soft key 2, soft key 1, then the raw code; resetKeys drops any other pending flags.
      if(leftHeld) {
         sendKeyToScreen(-268435442);
         resetKeys();
      } else if(rightHeld) {
         sendKeyToScreen(-268435443);
         resetKeys();
      } else if(upHeld) {
         sendKeyToScreen(-268435440);
         resetKeys();
      } else if(downHeld) {
         sendKeyToScreen(-268435441);
         resetKeys();
      } else if(fireHeld) {
         sendKeyToScreen(-268435444);
         resetKeys();
      } else if(softKey2Held) {
         sendKeyToScreen(-268435445);
         resetKeys();
      } else if(softKey1Held) {
         sendKeyToScreen(-268435446);
         resetKeys();
      } else if(lastKeyCode != -666) {
         sendKeyToScreen(lastKeyCode);
         resetKeys();
      }

      // Repaints only when some screen has deferred items, then waits for the paint to finish
      // before ticking.
      if(!noPendingRepaint()) {
         repaint();
         serviceRepaints();
      }

      tickAllScreens();
   }

   public final void requestRepaint() {
      repaint();
      serviceRepaints();
   }

   public static final void sendKeyToScreen(int keyCode) {
      if(currentScreen != null) {
         currentScreen.handleKey(keyCode);
      }

   }

   public void sizeChanged(int width, int height) {
      // Every screen is resized by the same change: going from height 208 to 200 gives deltaHeight
      // -8, so each screen loses 8 pixels of height.
      if(canvasWidth != width || canvasHeight != height) {
         int deltaWidth = width - canvasWidth;
         int deltaHeight = height - canvasHeight;
         canvasWidth = (short)width;
         canvasHeight = (short)height;
         // The old buffer contents are lost; needsRedraw is set again once the new buffer and its
         // Graphics exist.
         needsRedraw = false;
         backBuffer = Image.createImage(canvasWidth, canvasHeight);
         backGraphics = backBuffer.getGraphics();
         needsRedraw = true;

         try {
            Enumeration elements = screens.elements();

            while(elements.hasMoreElements()) {
               Form screen = (Form)elements.nextElement();
               if(screen != null) {
                  screen.setSize(screen.width + deltaWidth, screen.height + deltaHeight);
               }
            }
         } catch (Exception e) {
            ;
         }

         updateAllScreens();
      }
   }

   public final void collectGarbage() {
      System.gc();

      try {
         // Pauses the calling thread for 50 ms after requesting collection; an interrupt is
         // ignored.
         Thread.sleep(50L);
      } catch (Exception e) {
         ;
      }

   }

   public void run() {
      resetKeys();
      long lastGcTime = System.currentTimeMillis();
      stopped = false;

      while(!stopped) {
         try {
            frameStart = System.currentTimeMillis();
            this.processInput();
            // Collection runs at most about once every five seconds, measured from the end of the
            // last collection.
            if(System.currentTimeMillis() - lastGcTime > 5000L) {
               this.collectGarbage();
               lastGcTime = System.currentTimeMillis();
            }

            // With frameDelay 125 and a pass that took 40 ms, the loop sleeps 85 ms; a pass of 125
            // ms or more skips the sleep.
            long remaining = frameDelay - (System.currentTimeMillis() - frameStart);
            if(remaining > 0L) {
               Thread.sleep(remaining);
            }
         } catch (Exception e) {
            // An exception in one pass is logged and the loop continues with the next.
            FormLoader.errorLog = new StringBuffer().append("Desktop.run(): step:").append(e.getMessage()).toString();
         } catch (VirtualMachineError e) {
            this.collectGarbage();
            FormLoader.errorLog = new StringBuffer().append("VM: ").append(e.getMessage()).toString();
         }
      }

   }

   public void stop() {
      // run checks this only between passes, so the current pass finishes after stop returns.
      stopped = true;
      if(screens != null) {
         screens.removeAllElements();
      }

      currentScreen = null;
      Widget.stopEvents();
   }
}
