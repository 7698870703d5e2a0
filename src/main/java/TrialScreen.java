/*
 * Runs a limited-trial notice. It counts launches in a one-byte record and shows one of three
 * message screens, depending on the launches left and the keys pressed. update builds the screens
 * on first use, switches between them by the deactive index, and turns menu results into an action
 * code or an exit. handleKey picks which screen is shown. Without a link setting nothing is shown,
 * and update returns 2.
 */
import javax.microedition.lcdui.Image;

public final class TrialScreen implements Runnable {
  MenuList screen;
  private MenuList[] screens;
  private String linkUrl;
  /**
   * Index into screens: 0 shows the launch text, 1 the status and hint, 2 the link text. It starts
   * at 1 once launches exceed the limit.
   */
  int deactive = 0;
  int activeTimer;

  int timeoutMs;
  boolean handled;
  private int runCount;
  private int maxRuns;
  private boolean notOpenLink;
  boolean hasScreen;
  boolean isActive;

  public TrialScreen() {
    linkUrl = GameScreen.getConfigValue(10);

    hasScreen = linkUrl != null;
    notOpenLink = !"nolink".equals(linkUrl);

    String tStr = GameScreen.getConfigValue(11);
    if (tStr != null) {
      // Setting 11 is in seconds. A non-numeric value makes parseInt throw NumberFormatException.
      timeoutMs = Integer.parseInt(tStr) * 1000;
    }

    tStr = GameScreen.getConfigValue(12);
    if (tStr != null) {
      maxRuns = Integer.parseInt(tStr);
      if (maxRuns != 0) {


        byte[] data = null;
        // Each construction counts as one launch. The count is kept in a single byte, so past 127
        // it reads back negative.
        if ( (data = GameScreen.readRecord("pc")) != null) {
          runCount = data[0];
        }
        else {
          data = new byte[1];
        }
        runCount++;
        data[0] = (byte) runCount;
        GameScreen.saveRecord("pc", data, 1);
        if (runCount > maxRuns) {
          deactive = 1;
        }
      }
    }
  }

  public final boolean handleKey(int key) {
    if (!hasScreen) {
      return false;
    }

    // Key 2 returns to screen 0, or to screen 1 once the limit is passed.
    if (key == 2) {
      GameScreen.disableSaving();
      if (runCount > maxRuns) {
        deactive = 1;
      }
      else {
        deactive = 0;
      }
      return true;
    }

    if (key == 4) {
      handled = false;
      deactive = 2;
      return true;
    }
    return false;
  }

  public final int update(int frameTimeMs) {
    if (!hasScreen) {
      return 2;
    }
    if (isActive) {
      return 0;
    }
    int action = 0;
    if (screens == null) {
      buildScreens();
    }

    // A newly chosen screen is only reset on this call; its results are read from the next call.
    if (screen == null || screen != screens[deactive]) {
      screen = screens[deactive];
      screen.reset();
    }
    else {
      int[] result;
      if ( (result = screen.update(frameTimeMs)) != null) {
        // Results 1 and 5 dismiss the notice with action 4. Result 24 opens the link and result 6
        // leaves; both end the app below.
        if (result[1] == 1) {
          handled = true;
          action = 4;
        }
        else if (result[1] == 24) {
          GameMidlet.openUrl(linkUrl);
          isActive = true;
        }
        else if (result[1] == 5) {
          handled = true;
          action = 4;
        }
        else if (result[1] == 6) {
          isActive = true;
        }
      }
    }
    // Dropping the screens makes the next call rebuild them with the current counts.
    if (action != 0) {
      deactive = 0;
      GameScreen.clearSelection();
      screen = null;
      screens = null;
    }
    if (isActive) {
      try {
        GameMidlet.instance.destroyApp(false);
      }
      catch (Exception e) {}
    }
    return action;
  }

  public final void run() {
  }

  public final void buildScreens() {

    String text = GameScreen.readLevelString(65538);
    String status;

    if (maxRuns > 0) {
      // The launches left include this one: maxRuns 5 and runCount 3 give 3. The parts are joined
      // with a literal backslash and n, not a newline character.
      text += "\\n" +
          GameScreen.formatMessage(GameScreen.readLevelString(65539),
                                   new String[] {
                                   (maxRuns - runCount + 1) + ""});
      if (runCount > maxRuns) {
        status = GameScreen.readLevelString(65540);
      }
      else {
        status = GameScreen.readLevelString(68);
      }
    }
    else {
      status = GameScreen.readLevelString(68);
    }
    String url;
    String hintText;
    if (notOpenLink) {
      GameScreen.registerCommand(24, 65541, null, 0);
      hintText = status + "\\n" + GameScreen.readLevelString(69);
      url = GameScreen.readLevelString(60);
    }
    else {
      url = GameScreen.readLevelString(65542);
      hintText = status + "\\n" + url;
    }
    screens = new MenuList[3];
    String title = GameScreen.readLevelString(65543);
    screens[0] = new MenuList();
    screens[0].init(1, 2, 3);
    screens[0].setTitle(title, (Image) null, 1);
    screens[0].setItem(1, 1, text, (Image[]) null, 0);
    screens[0].setKeyAction(1, 0);
    screens[0].layout(GameScreen.getScreenWidth(),
                      GameScreen.getScreenHeight());

    screens[1] = new MenuList();
    screens[1].init(1, 2, 3);
    screens[1].setTitle(title, (Image) null, 1);
    screens[1].setItem(1, 1, hintText, (Image[]) null, 0);
    if (notOpenLink) {
      screens[1].setKeyAction(24, 0);
    }
    screens[1].setKeyAction(6, 1);
    screens[1].layout(GameScreen.getScreenWidth(),
                      GameScreen.getScreenHeight());

    screens[2] = new MenuList();
    screens[2].init(1, 2, 3);
    screens[2].setTitle(title, (Image) null, 1);
    screens[2].setItem(1, 1, url, (Image[]) null, 0);
    if (notOpenLink) {
      screens[2].setKeyAction(24, 0);
    }
    // Past the limit, screen 2 offers only leaving (6), plus the link when it is enabled.
    // Otherwise result 5 dismisses it.
    if (runCount > maxRuns) {
      screens[2].setKeyAction(6, 1);
    }
    else {
      screens[2].setKeyAction(5, 1);
    }
    screens[2].layout(GameScreen.getScreenWidth(),
                      GameScreen.getScreenHeight());
  }

  public final String getLink() {
    if (!hasScreen) {
      return null;
    }
    return GameScreen.readLevelString(59);
  }

  public final int getMode() {
    if (hasScreen) {
      return 4;
    }
    return 2;

  }

}
