/*
 * Routes every callback from the game's menus and dialogs to a reaction. It compares the calling
 * MenuScreen reference against the menus held in the fields, then branches on the action code and
 * often on which title string was selected. Most reactions switch the visible screen through
 * GameCanvas.setScreen, play feedback through BaseCanvas, or build a fresh MenuScreen, fill it and
 * show it with the current screen as its parent. Much of the state is static and shared (Clock
 * phase, NameEntry profile arrays, BaseCanvas.enabledChannels), so many reactions only take effect
 * when another screen or the game loop next reads that state. Each change to the first three
 * channels is saved as a one-byte bitmask in the "settings" record store.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.midlet.MIDlet;

/**
 * Main game screen; also handles the actions of its menus.
 */
public final class GameData extends Options implements Renderable, CommandListener {

  private MessageBox[] menuItems=new MessageBox[4];
  private MessageBox answerBar;
  private MessageBox bottomBar;
  private MessageBox infoItem;
  private MessageBox backItem;
  private MessageBox[] bottomButtons;
  private MessageBox[] allButtons;
  /**
   * Entry 0 receives the name of the level reached and entry 1 the score when a game is ended
   * through the colour menu; the array then becomes activeItems.
   */
  private MessageBox[] chequeItems;
  /**
   * Starts as a zero-length array, not null, so its length can be read before chequeItems is
   * assigned to it at game end.
   */
  private MessageBox[] activeItems=new MessageBox[0];
  private Animation frame;
  private Animation noLabel;
  private Animation centerSprite;
  public static Animation cursorSprite;
  private Animation[] itemTargets;
  public Picture backgroundImage;
  private Picture[] barImages;
  private Picture creditImage;
  private Picture coinImage;
  public static Animation confirmLabel;
  private static Animation lampSprite;
  public static Animation detailItem;
  public static boolean isPaused=false;  //is game is paused
  private byte lifelineMode;
  private boolean hasExtraLifeline;
  private boolean needsReset;
  private int extraLives;
  /**
   * Set to 6 when a round starts from the confirm alert or the intro alert, and to 10 when a game
   * ends with the cheque display.
   */
  public static byte gameState;    //game status
  private LevelInfo currentChoice;
  private int itemCount;
  private int itemIndex;
  private int delayCounter;
  private int frameDelay;
  public static int MAX_LEVEL=15;    //count of steps in game.
  /**
   * Static initialisers run in textual order, so MAX_LEVEL is already 15 here and the array gets
   * 16 slots, indexes 0 to 15; a later change to MAX_LEVEL does not resize it.
   */
  public static String[] levelNames=new String[MAX_LEVEL+1];
  private int cursorX2;
  /**
   * Indexes levelNames and levelScores when a game ends, and is the divisor when total play time
   * is averaged per level.
   */
  public static int currentLevel=0;
  private int cursorFlag;
  private String[] answerTexts=new String[4];
  private boolean paused;
  private boolean gameOver;
  private boolean phoneUsed;
  private boolean flipped;
  private static boolean finishedFlag;
  private static boolean busyFlag;
  private int ringY;
  private boolean answerLocked;
  public int score;  //score earned in current game
  private int elapsed;
  /**
   * Acts as the main menu: most back and exit paths return to it, usually together with
   * BaseCanvas.runAction(3,0).
   */
  public static MenuScreen backButton;
  private static MenuScreen hiscoreMenu;
  private static MenuScreen settingsMenu;
  private static MenuScreen helpMenu;
  private MenuScreen confirmMenu2;
  private MenuScreen subMenu;
  public MenuScreen difficultyMenu;
  private MenuScreen pauseMenu;
  private MenuScreen confirmForm;
  private MenuScreen introMenu;
  public MenuScreen musicMenu;
  private MenuScreen backMenu;
  private MenuScreen soundMenu;
  public static MenuScreen yesNoMenu;
  public static MenuScreen nextMenu;
  public static MenuScreen fallbackAlert;
  public static MenuScreen menuButton;
  /**
   * Lists the channel toggles; its entries are refreshed with BaseCanvas.codes and enabledChannels
   * each time it is opened or a toggle changes.
   */
  private static MenuScreen optionsList;
  private static boolean initialized;
  public static MessageBox gameCanvas;
  private static MenuScreen tutorialMenu;
  private static MenuScreen clearCounters;
  private MenuScreen confirmAlert;
  private MenuScreen drawMarkers;
  private MenuScreen introAlert;
  private MenuScreen aboutMenu;
  private MenuScreen gameOverForm;
  private String playerName="";     //name of the user
  private static int chequeStage;
  private static Animation[] chequeDigits;
  private Picture previewPicture;
  private static boolean[] digitVisible;
  private int pendingMode=0;

  private String pendingLink;
  private MenuScreen loginMenu;
  private MenuScreen storeMenu;

  private byte[] choiceOrder;
  public static MenuScreen scoreAlert;
  private MenuScreen volumeMenu;
  private MenuScreen languageMenu;
  private MenuScreen speedMenu;
  private MenuScreen colorMenu;
  /**
   * At -1 the profile chooser takes its first path; values 1 and 3 change what choosing a profile
   * with the texts[169] name does.
   */
  public int lastAnswer=-1;
  /**
   * Each entry is an offset added to 194 to pick the confirm alert's message from
   * GameCanvas.texts.
   */
  public byte[] mapData;

  private boolean isBusy;
  /**
   * Set just before startNewGame is called from several menus; the speed menu reads it together
   * with isLoggedIn.
   */
  private static boolean exitingFlag;
  public static byte languageIndex;

  /**
   * True when the options list was opened from a screen other than backButton; leaving the options
   * list then clears state instead of returning to the main menu music.
   */
  private boolean isFlashing=false;
  private boolean hintShown=false;
  private boolean cheatUsed;
  public static boolean debugMode;
  public static int animDelay;

  private int bonusCount;
  private boolean isEnabled=false;
  private int bonusAmount=0;
  public static int[] levelScores;
  /**
   * Cycles through 0, 1 and 2 in the confirm alert and is copied into bonusCount whenever it
   * changes.
   */
  public int chosenIndex=0;
  /**
   * Flipped by action 4 in the score list and passed to refreshList, so each press switches
   * between the two list forms.
   */
  private boolean confirmFlag=false;
  private int[][] highScoreScores;
  private Command menuCommand;
  /**
   * Shifted left by one to select a score list row, so the list holds two items per row.
   */
  private int rowIndex;
  private byte listMode;
  private MenuScreen pendingMenu;
  private static MenuScreen scoreList;
  public static MenuScreen questionMenu;
  public static MenuScreen avatarMenu;
  private static MenuScreen cameraPrompt;
  private static MenuScreen photoPrompt;
  public static MenuScreen upgradeMenu;
  private static boolean waitingFlag;
  private static boolean cancelFlag;
  /**
   * Cycles through 0 to 7 in the colour picker, wrapping at both ends.
   */
  private int colorIndex;
  private String colorText;
  private String[] colorLabels;
  private int[] colorValues;
  private int colorStep;
  private static boolean isLoggedIn;
  /**
   * Together with scrollPos, decides when the intro tips wrap around; paging only moves while the
   * two are equal.
   */
  private int scrollStart;
  private int scrollPos;
  /**
   * 0 on the intro's first page; the first select moves to page 1 and the next select starts the
   * round.
   */
  private int introPage;
  public static boolean isSmallScreen;
  /**
   * Raised when the sub menu entry texts[245] is chosen, before the dialog opens.
   */
  public static boolean resumeRequested;

  
  /**
  * Handles a menu action.
  */
  public final void handleAction(final MenuScreen component, // source component
                            final int index,     // index of selected item
                            final String title,          // text of selected item.
                            final byte action)            // kind of action
    {
    if (component==null)
      {
      loginMenu=null;
      GameCanvas.stopRunning();
      return;
      }
    if (component==null)
      {
      storeMenu=null;
      if(action!=0)
        GameCanvas.stopRunning();
      return;
      }
    // Branches match by reference identity against the stored menus, so a menu field that has been
    // set to null no longer matches its old screen. Action 0 is the select action, as the code's
    // own comments mark it. Titles are mostly compared with ==, so they must be the same String
    // objects as the GameCanvas.texts entries, not equal copies.
    if (component==scoreAlert)  
      {
      // Selecting on the score alert discards it and returns to the game screen with its sound.
      if(action==0)
        {
        scoreAlert=null;
        BaseCanvas.runAction(3,3);
        GameCanvas.setScreen(this);
        return;
        }
      }
    else if (component==null)   
      {
      volumeMenu=null;
      showScreenFull((byte)1,null,false,false,false);
      return;
      }
    else if (component==languageMenu)
      {
      if(action==0)
        {
        // Both the language alert and backItem are dropped before the run stops, so neither keeps
        // a reference to the old texts.
        languageMenu=null;
        backItem=null;
        GameCanvas.stopRunning();
        return;
        }
      }
    else if (component==null)
      {
      return;
      }
    else if (component==confirmAlert)
      {
      // Set to 1 by the two cycling actions, which means the alert must be rebuilt to show the
      // newly chosen option.
      int next=0;
      if(action==0)
        {
        // Select unpauses and starts a round: state 6 with a 30-tick delay counter, the item index
        // back to 0 and the finished flag cleared, then two sounds are started.
        isPaused=false;
        gameState=6;
        answerBar.setText(null,GameCanvas.texts[193],0);
        itemIndex=0;
        delayCounter=30;
        finishedFlag=false;
        BaseCanvas.runAction(3,7);
        BaseCanvas.runAction(3,11);
        GameCanvas.setScreen(this);
        clearState();
        GameCanvas.clearKeys();
        }
      else if(action==1)
        {
        // Back keeps the current round as it is and only returns to the game screen with state and
        // keys cleared.
        clearState();
        GameCanvas.clearKeys();
        GameCanvas.setScreen(this);
        }
      else if (action==2)
        {
        next=1;
        // Wraps downward through the three choices: from 0 the index becomes -1 and is set to 2.
        if (--chosenIndex < 0)
          chosenIndex = 2;
        }
      else if (action==3)
        {
        next=1;
        // Wraps upward: from 2 the index becomes 3 and is set back to 0.
        if (++chosenIndex > 2)
          chosenIndex = 0;
        }
      if(next!=0)
        {
        bonusCount=chosenIndex;
        // A new alert replaces the old one so its message matches the new choice; the old
        // component stays its parent.
        confirmAlert=new MenuScreen(Main.instance.game);
        // The message index is 194 plus mapData of the choice; with chosenIndex 1 and mapData[1]
        // equal to 2, texts[196] is shown.
        confirmAlert.showMessage(GameCanvas.texts[192],GameCanvas.texts[194 + mapData[chosenIndex]],this);
        confirmAlert.show(component,Options.display);
        confirmAlert.setSoftKeyEnabled((byte)0,true);
        confirmAlert.setSoftKeyEnabled((byte)1,true);
        confirmAlert.state=1;
        confirmAlert.showCursor=true;
        GameCanvas.setScreen(confirmAlert);
        // Ten update steps are run on the new alert before this handler returns, so it is already
        // advanced when first drawn.
        for(int i=0;i<10;i++)
          confirmAlert.update();
        return;
        }
      }
    else if (component==yesNoMenu)
      {
      if (action==0)     
        {
        // Confirming deletion with texts[134] clears and saves the selected profile slot, then
        // opens a notice over the main menu; any other select returns to the profile menu.
        if(title==GameCanvas.texts[134])
          {
          NameEntry.resetSlot(NameEntry.selected);
          NameEntry.saveProfiles();
          GameCanvas.openDialog(-1,backButton,GameCanvas.texts[170]);
          }
        else
          GameCanvas.setScreen(subMenu);
        }
      if(action==1)
        GameCanvas.setScreen(subMenu);
      // The draw suppression raised when this menu was built is lowered for every outcome.
      MenuScreen.skipDraw=false;
      return;
      }
    else if (component==speedMenu)
      {
      if (action==0)
        {
        // Select on the speed alert drops it and its preview picture, then either advances a
        // running Clock to phase 4 or returns to the main menu.
        speedMenu=null;
        previewPicture=null;
        paused=false;
        if(Clock.isRunning())
          Clock.setPhase(4);
        else
          {
          GameCanvas.setScreen(backButton);
          BaseCanvas.runAction(3,0);
          }
        if(isLoggedIn&&!exitingFlag)
          {
          // The login flag is cleared once and the method returns; when exitingFlag is set,
          // control continues to the end of the method instead.
          isLoggedIn=false;
          return;
          }
        }
      }
    else if (component==Clock.promptMenu) //the menu under clock
      {
      if (action==0)     
        {
        // Choosing texts[135] under the clock returns to the main menu; otherwise mode 1 opens the
        // high score menu and any other mode resets the clock stage.
        if(title==GameCanvas.texts[135])
          {
          GameCanvas.setScreen(backButton);
          BaseCanvas.runAction(3,0);
          return;            
          }
        if(Clock.mode==1)
          {
          hiscoreMenu.show(backButton,Options.display);
          GameCanvas.setScreen(hiscoreMenu);
          return;
          }
        Clock.setStage(0);
        return;
        }
      // Every action except select also returns to the main menu.
      GameCanvas.setScreen(backButton);
      BaseCanvas.runAction(3,0);
      return;
      }
    else if (component==optionsList)  //options menu is opened
      {
      if (action==0)     //'Select'
        {
        // These titles are built at run time by joining two texts with a space, so they are
        // compared with equals rather than by identity.
        if (title.equals(new StringBuffer().append(GameCanvas.texts[30]).append(" ").append(GameCanvas.texts[34]).toString())
            ||(title.equals(new StringBuffer().append(GameCanvas.texts[30]).append(" ").append(GameCanvas.texts[35]).toString()))
            ||(title.equals(new StringBuffer().append(GameCanvas.texts[32]).append(" ").append(GameCanvas.texts[34]).toString()))
            ||(title.equals(new StringBuffer().append(GameCanvas.texts[32]).append(" ").append(GameCanvas.texts[35]).toString())))
        {
        int selected=index;
        // When vibration is allowed, choosing the texts[32] plus texts[35] entry gives a 100 ms
        // vibration before the toggle.
        if(GameCanvas.vibrationAllowed&&title.equals(new StringBuffer().append(GameCanvas.texts[32]).append(" ").append(GameCanvas.texts[35]).toString()))
          BaseCanvas.vibrate2(100);
        // The selected row index doubles as the channel index, so row 0 toggles channel 0 and row
        // 1 toggles channel 1.
        BaseCanvas.enabledChannels[selected] = !BaseCanvas.enabledChannels[selected];
        // When sound and vibration are both allowed, channels 0 and 1 may not be on together:
        // turning on one switches the other off, refreshes that other row and stops its output.
        if((GameCanvas.soundAllowed)&&(GameCanvas.vibrationAllowed)&&(BaseCanvas.enabledChannels[0])&&(BaseCanvas.enabledChannels[1]))
          {
          if(index==0)
            {
            BaseCanvas.enabledChannels[1] = false; // turn off vibration
            component.refreshOption((index + 1), BaseCanvas.codes[(index + 1)], // update the option that changes automatically
            BaseCanvas.enabledChannels[selected + 1]);
            BaseCanvas.vibrate2(0);
            }
          else if (index == 1)
            {
            BaseCanvas.enabledChannels[0] = false; // turn off sound
            component.refreshOption((index - 1), BaseCanvas.codes[(index - 1)],BaseCanvas.enabledChannels[selected - 1]);
            BaseCanvas.runSimpleAction(1);
            }
          }
          // The toggled row's own check mark is redrawn after any automatic change to its
          // neighbour.
          component.setOptionChecked(index, BaseCanvas.codes[index],BaseCanvas.enabledChannels[selected]);
          new StringBuffer().append("selectedIndex ").append(index).append("").append(BaseCanvas.enabledChannels[index]).toString();
          // Feedback for the new value: channel 0 on starts sound 5 and off calls
          // runSimpleAction(1); channel 1 on vibrates for 500 ms and off stops vibrating.
          if((GameCanvas.soundAllowed)&&(index==0))
            {
            if (BaseCanvas.enabledChannels[index])
              {
              if(index==0)
                BaseCanvas.runAction(3,5);
              }
            else
              BaseCanvas.runSimpleAction(1); 
            }
          else if(index==1)
            {
            if (BaseCanvas.enabledChannels[index])
              BaseCanvas.vibrate2(500);
            else
              BaseCanvas.vibrate2(0);
            }

          // Bit i is set when channel i is on, for channels 0 to 2; with channels 0 and 2 on, the
          // byte is 1 | 4 = 5.
          byte[] cache = new byte[1];
          for (int i = 0; i < 3; i++)
              if (BaseCanvas.enabledChannels[i])
                  cache[0] = (byte) (cache[0] | 1 << i);
          GameCanvas.saveRecordStore("settings", cache);
          return;
          }
        }
      else if (action==1)
        {
        // Back also saves the bitmask, so the stored settings match the channels even if no toggle
        // was changed.
        isSmallScreen=false;
        byte[] cache = new byte[1];
        for (int i = 0; i < 3; i++)
          if (BaseCanvas.enabledChannels[i])
            cache[0] = (byte) (cache[0] | 1 << i);
        GameCanvas.saveRecordStore("settings", cache);
        // From the main menu with sound on, the menu music restarts; when opened from elsewhere,
        // state is cleared instead.
        if(GameCanvas.soundAllowed&&BaseCanvas.enabledChannels[0]&&!isFlashing)
          {
          BaseCanvas.runAction(3,0);
          return;
          }
        if(isFlashing)
          {
          clearState();
          BaseCanvas.runSimpleAction(1);
          return;
          }
        }
      }
    else if (component==null)
      {
      return;
      }
    else if (component==null)  //for record deletion
      {
      if (action==0)
        {
        GameCanvas.deleteAsset(playerName);
        refreshOptions();
        optionsList.show(backButton,Options.display);
        isFlashing=false;
        GameCanvas.deleteRecordStore(new StringBuffer().append(GameCanvas.texts[102]).append("save").append(NameEntry.getSelectedName()).toString());
        GameCanvas.lastMessage="-1";
        GameCanvas.saveProgress(0);      
        GameCanvas.setScreen(optionsList);
        return;
        }
      }
    else if (component==null)  //confirmation for record deletion
      {
      if (action==0)
        {
        if(title==GameCanvas.texts[134])
          {
          GameCanvas.deleteAsset(playerName);
          refreshOptions();
          optionsList.show(backButton,Options.display);
          isFlashing=false;
          GameCanvas.setScreen(optionsList);
          return;
          }
        GameCanvas.setScreen((Options)null);
        return;
        }
      return;
      }
    else if (component==menuButton)
      {
      // Profile chooser; next set to 1 means a notice must be shown instead of continuing.
      int next=0;
      if(action==1)
        {
        GameCanvas.setScreen(subMenu);
        }
      if (action==0)
        {
        // Selecting a row makes it the current profile before any check, so the checks below read
        // the new choice.
        NameEntry.selected=index;
        GameCanvas.lastMessage=GameCanvas.texts[180];
        // With lastAnswer -1, a profile named texts[169] goes to showConfirmMenu and any other
        // returns to the main menu.
        if(lastAnswer==-1)
          {
          GameCanvas.lastMessage=GameCanvas.texts[180];
          if(NameEntry.names[NameEntry.selected].equals(GameCanvas.texts[169]))
            showConfirmMenu();
          else
            GameCanvas.setScreen(backButton);
          }
        else if(lastAnswer != 0)
          {
          // With lastAnswer 1, a texts[169] profile gets the notice and any other sets
          // lastIdleCheck to 11; with lastAnswer 3, only a texts[169] profile gets the notice.
          if(lastAnswer == 1)
            {
            if(NameEntry.getSelectedName().equals(GameCanvas.texts[169]))
              next=1;
            else
              GameCanvas.lastIdleCheck=11;
            }
          else if(lastAnswer != 2 && lastAnswer == 3 && NameEntry.getSelectedName().equals(GameCanvas.texts[169]))
            next=1;
          }
        if(next!=0)
          {
          // The notice has only its second soft key enabled.
          MenuScreen menu=new MenuScreen(Main.instance.game);
          menu.showMessage(GameCanvas.texts[169],GameCanvas.texts[178],this);
          menu.show(component,Options.display);
          menu.setSoftKeyEnabled((byte)0, false);
          menu.setSoftKeyEnabled((byte)1, true);
          GameCanvas.setScreen(menu);
          }
        }
      return;
      }
    else if(component==avatarMenu)
      {
      if (action==1)
        {
        // Back from the avatar menu turns centred layout off, then goes to showConfirmMenu on
        // camera devices, otherwise to the profile chooser or, if none exists, the main menu.
        MenuScreen.centeredLayout=false;
        if (GameCanvas.cameraSupported)
          {
          showConfirmMenu();
          }
        else
          {
          if(menuButton==null)
            GameCanvas.setScreen(backButton);
          else
            GameCanvas.setScreen(menuButton);
          }
        }
      if (action==0)     //'Select'
        {
        MenuScreen.centeredLayout=false;
        // Row 0 loads the two sprite images for the profile's slot; row 1 shows the camera prompt
        // with a message chosen by that slot.
        if (component.selectedIndex==0)
          {
          int ind=NameEntry.spriteSlot[NameEntry.selected];
          // Image ids are 65637 plus three per slot plus 1 or 2; slot 2 loads 65644 and 65645.
          NameEntry.sprites[ind][1]=new Picture(ResourceLoader.loadImage(65637 + ind*3+1));
          NameEntry.sprites[ind][2]=new Picture(ResourceLoader.loadImage(65637 + ind*3+2));
          SoftKeys.reset();
          SoftKeys.pendingKey = 0;
          GameCanvas.setScreen(questionMenu);
          }
        else if (component.selectedIndex==1)
          {
          cameraPrompt.showMessage(GameCanvas.texts[231],GameCanvas.texts[238 + NameEntry.spriteSlot[NameEntry.selected] ],this);
          GameCanvas.setScreen(cameraPrompt);
          }
        }
      if(action==3)
        {
        // The slot cycles through 0 to 4: from 4 the next step gives 0, and from 0 the previous
        // step gives 4.
        NameEntry.spriteSlot[NameEntry.selected]++;
        if(NameEntry.spriteSlot[NameEntry.selected]>4)
          NameEntry.spriteSlot[NameEntry.selected]=0;
        }
      if(action==2)
        {
        NameEntry.spriteSlot[NameEntry.selected]--;
        if(NameEntry.spriteSlot[NameEntry.selected]<0)
          {
          NameEntry.spriteSlot[NameEntry.selected]=4;
          return;
          }
        }
      }
    else if(component==cameraPrompt)
      {
      // Back on the camera prompt's first row restores centred layout and returns to the avatar
      // menu.
      if (action==1&&component.selectedIndex==0)
        {
        MenuScreen.centeredLayout=true;
        GameCanvas.setScreen(avatarMenu);
        return;
        }
      }
    else if(component==photoPrompt)
      {
      if (action==0)
        {
        // Command 24 is sent with no argument before the upgrade menu is shown.
        BaseCanvas.handleCommand(24, null);
        GameCanvas.setScreen(upgradeMenu);
        return;
        }
      }
    else if(component==upgradeMenu)
      {
      if (action==0)
        {
        // Row 0 accepts the captured photo: the game or the question menu is shown, all five
        // slots' sprite images are dropped, and the photo becomes the profile preview with its
        // image flag set.
        if(component.selectedIndex==0)
          {
          if(Clock.isRunning())
            GameCanvas.gameScreen.show(backButton);
          else
            {
            SoftKeys.reset();
            SoftKeys.pendingKey = 0;
            GameCanvas.setScreen(questionMenu);
            }
          for(int i=0;i<5;i++)
            {
            NameEntry.sprites[i][0]=null;
            NameEntry.sprites[i][1]=null;
            NameEntry.sprites[i][2]=null;
            }
          NameEntry.previews[NameEntry.selected]=GameCanvas.capturedPhoto;
          NameEntry.hasImage[NameEntry.selected]=true;
          return;
          }
        // Any other row discards the photo and starts a new capture.
        GameCanvas.capturedPhoto=null;
        GameCanvas.beginPhotoCapture();
        return;
        }
      }
    else if(component==fallbackAlert)
      {
      if (action==0)
        {
        // Row 0 returns to the game screen and puts gameCanvas in state 6; row 1 shows the colour
        // alert, creating it on first use only.
        if (component.selectedIndex==0)
          {
          GameCanvas.setScreen(this);
          initialized=true;
          gameCanvas.setState((byte)6);
          return;
          }
        if (component.selectedIndex==1)
          {
          if(colorMenu==null)
            {
            colorMenu=new MenuScreen(Main.instance.game);
            colorMenu.showMessage(GameCanvas.texts[21],GameCanvas.texts[209],this);
            colorMenu.show(this,Options.display);
            colorMenu.setSoftKeyEnabled((byte)0, true);
            colorMenu.setSoftKeyEnabled((byte)1, true);
            }
          GameCanvas.setScreen(colorMenu);
          return;
          }
        }
      }
    else if (component==tutorialMenu)
      {
      // The tutorial alert is dropped for any action; back then returns to the confirm form,
      // select resets the game.
      tutorialMenu = null;
      if (action==1)
        GameCanvas.setScreen(confirmForm);
      if (action==0)
        {
        GameData self=this;
        // A collection is requested before reset so the old screens can be freed first.
        System.gc();
        self.reset();
        return;
        }
      }
    else if (component==clearCounters)
      {
      if (action==0)
        {
        showConfirmMenu();
        return;
        }
      }
    else if (component==Clock.resultMenu)
      {
      if (action==0)
        {
        // Select acts by Clock phase: 2 goes to showConfirmMenu, 3 and 4 open the high score menu
        // in mode 1 or restart the clock, 5 checks the limit, 6 shows high scores or resets the
        // stage; Clock.active is cleared in every case.
        switch (Clock.phase)
          {
          case 2:
            GameCanvas.lastIdleCheck=100;
            showConfirmMenu();
            break;
          case 3:
          case 4:
            if(Clock.mode==1)
              {
              hiscoreMenu.show(backButton,Options.display);
              GameCanvas.setScreen(hiscoreMenu);
              GameCanvas.lastIdleCheck=100;
              break;
              }
            Clock.restart();
            break;
          case 5:
            // A limit of -1 means no limit; with limit 7, 8 elapsed days give -1 and move to phase
            // 6, while 7 days give 0 and start a new game.
            if(Clock.limit!=-1&&Clock.limit-GameCanvas.elapsedDays<0)
              {
              Clock.setPhase(6);
              break;
              }
            startNewGame(component);
            break;
          case 6:
            if(Clock.mode==1)
              {
              hiscoreMenu.show(backButton,Options.display);
              GameCanvas.setScreen(hiscoreMenu);
              break;
              }
            Clock.setStage(0);
            break;
          default:
            break;
          }
        Clock.active=false;
        return;
        }
      if (action==1)
        {
        // Back in phases 3 and 4 cancels the clock; in phases 5 and 6 it returns to the main menu;
        // in any other phase the run stops.
        if(Clock.phase!=3&&Clock.phase!=4)
          {
          if(Clock.phase!=5&&Clock.phase!=6)
            {
            GameCanvas.stopRunning();
            return;
            }
          GameCanvas.setScreen(backButton);
          BaseCanvas.runAction(3,0);
          return;
          }
        Clock.cancel(true);
        GameCanvas.setScreen(backButton);
        GameCanvas.lastIdleCheck=100;
        return;
        }
      }
    else if (component==nextMenu)
      {
      if (action==0)
        {
        nextMenu=null;
        // The score screen is rebuilt first, then the row is selected in it.
        showScreenFull((byte)0,backButton,false,true,false);
        // With rowIndex 3 the item is 6; if scrollTop is 0 and five rows are visible, 6 is past
        // the view, so scrollTop becomes 6 - 5 + 1 = 2 and item 6 is the last visible row.
        scoreList.selectedIndex=rowIndex<<1;
        scoreList.focused=true;
        if(scoreList.selectedIndex>=scoreList.scrollTop+scoreList.visibleRows)
          {
          scoreList.scrollTop=scoreList.selectedIndex-scoreList.visibleRows+1;
          scoreList.scrolled=true;
          // The item's marquee is started only when the list had to scroll.
          scoreList.items[scoreList.selectedIndex].marquee.start(4);
          }
        return;
        }
      }
    else if (component==scoreList)
      {
      if (action==0)
        {
        scoreList=null;
        int goBack=1;
        // With hintShown set, or when isBusy is set, select returns to the list's parent with the
        // menu sound; otherwise returnToMenu is used.
        if(hintShown)
          {
          goBack=0;
          if(BaseCanvas.enabledChannels[0])
            BaseCanvas.runAction(3,0);
          GameCanvas.setScreen(component.parent);
          previewPicture=null;
          }
        if(goBack!=0)
          {
          if(isBusy)
            {
            if(BaseCanvas.enabledChannels[0])
              BaseCanvas.runAction(3,0);
            GameCanvas.setScreen(component.parent);
            return;
            }
          returnToMenu();
          }
        return;
        }
      if (action==4&&listMode!=1)
        {
        // The list is rebuilt in its other form and advanced ten steps, then the old selected
        // index is restored.
        confirmFlag=!confirmFlag;
        refreshList((byte)0,confirmFlag);
        for(int i=0;i<10;i++)
          scoreList.update();
        scoreList.selectedIndex=index;
        return;
        }
      if (action==1)
        {
        // Back empties the pending items; the menu music restarts only when the list belongs to
        // the main menu.
        GameCanvas.pendingItems.removeAllElements();
        scoreList=null;
        if(BaseCanvas.enabledChannels[0]&&component.parent==backButton)
          {
          BaseCanvas.runAction(3,0);
          return;
          }
        }
      }
    else if (component==introMenu)
      {
      // Row 0 turns sound on and vibration off, so the two stay exclusive; any other row turns
      // sound off.
      if (component.selectedIndex==0)
        {
        BaseCanvas.enabledChannels[0]=true;
        if(BaseCanvas.enabledChannels[1])
          BaseCanvas.enabledChannels[1]=false;
        }
      else
        BaseCanvas.enabledChannels[0]=false;
      byte[] cache = new byte[1];
      for (int i = 0; i < 3; i++)
        if (BaseCanvas.enabledChannels[i])
          cache[0] = (byte) (cache[0] | 1 << i);
      // A failed save is only printed, so the intro still continues with the channels set in
      // memory.
      try
        {
        GameCanvas.saveRecordStore("settings", cache);
        }
      catch (Exception e)
        {
        e.printStackTrace();
        }
      // The options list's sound row is updated so it agrees with the choice made here.
      optionsList.setOptionChecked(0, BaseCanvas.codes[0], BaseCanvas.enabledChannels[0]);
      if (action==0)
        {
        // Resources are freed before beginGame; restoreState is raised first when there are
        // pending items, so the game resumes from them.
        introMenu=null;
        System.gc();
        GameCanvas.freeResources();
        GameCanvas.lastIdleCheck=3;
        BaseCanvas.runSimpleAction(0);
        System.gc();
        if(GameCanvas.pendingCount>0)
          GameCanvas.restoreState=true;
        beginGame();
        Options.display.refresh();
        return;
        }
      }
    else if (component==difficultyMenu)
      {
      // A new help alert is created for every action; only select fills and shows it.
      pauseMenu=null;
      pauseMenu=new MenuScreen(Main.instance.game);
      System.gc();
      if (action==0)
        {
        String keyName;
        // The key name used in the help texts depends on whether alternative keys are active.
        if(GameCanvas.altKeys)
          keyName=GameCanvas.texts[101];
        else
          keyName=GameCanvas.texts[100];
        if(title==GameCanvas.texts[27])
          {
          String text=GameCanvas.format(109, new String[]{keyName, keyName, keyName});
          pauseMenu.showMessage(title, text, this);
          }
        else
          {
          String text;
          if(title==GameCanvas.texts[26])
            {
            // The count shown is "4" with the extra lifeline and "3" without it.
            text=GameCanvas.format(108, new String[]{hasExtraLifeline ? "4" : "3"});
            pauseMenu.showMessage(title, text, this);
            }
          else if(title==GameCanvas.texts[29])
            {
            text=GameCanvas.getText(113);
            pauseMenu.showMessage(title, text, this);
            }
          else if(title==GameCanvas.texts[28])
            {
            text="";
            // Three cases: no extra lifeline uses text 110 with "3"; with it, mode 0 uses 111 and
            // mode 1 uses 112, both with "4".
            if(!hasExtraLifeline)
              text=GameCanvas.format(110, new String[]{"3"});
            else if(hasExtraLifeline&&lifelineMode==0)
              text=GameCanvas.format(111, new String[]{"4"});
            else if(hasExtraLifeline&&lifelineMode==1)
              text=GameCanvas.format(112, new String[]{"4"});
            pauseMenu.showMessage(title, text, this);
            }
          }
        pauseMenu.show(component,Options.display);
        GameCanvas.setScreen(pauseMenu);
        return;
        }
      }
    else if (component==pauseMenu)
      {
      // Any action on the help alert only drops it; the screen change happens elsewhere.
      pauseMenu=null;
      return;
      }
    else if (component==null)
      {
      reset();
      return;
      }
    else if (component==null)
      {
      reset();
      GameCanvas.setScreen(this);
      return;
      }
    else if (component==null)
      {
      if (action==0)
        {
        if(waitingFlag)
          return;
        }
      else if(waitingFlag)
        {
        waitingFlag=false;
        openSubScreen((byte)0,null,false);
        pendingMenu=null;
        return;
        }
      }
    else if (component==confirmForm)
      {
      if (action==0)
        {
        // Choosing texts[248] clears phoneUsed and continues the current question.
        if(title==GameCanvas.texts[248])
          {
          phoneUsed=false;
          confirmForm=null;
          continueQuestion();
          return;
          }
        // When the question pool is empty, the tutorial alert is shown instead.
        if(GameCanvas.questionPool.size()<=0)
          {
          tutorialMenu=new MenuScreen(Main.instance.game);
          tutorialMenu.showMessage(GameCanvas.getText(249),GameCanvas.getText(250),this);
          tutorialMenu.setSoftKeyEnabled((byte)0, true);
          tutorialMenu.setSoftKeyEnabled((byte)1, true);
          GameCanvas.setScreen(tutorialMenu);
          return;
          }
        }
      }
    else if (component==null)
      {
      if (action==0)
        {
        GameCanvas.setScreen(backButton);
        BaseCanvas.runAction(3,0);
        return;
        }
      }
    else if (component!=null&&component!=null)
      {
      if (component==null)
        {
        if (action==0)
          {
          Options.display.select(component.selectedIndex);
          return;
          }
        }
      else if (component==null)
        {
        if (action==0)
          {
          GameCanvas.lastMessage=title;
          if(index==0)
            {
            BaseCanvas.runSimpleAction(1);
            GameCanvas.selectedFile=null;
            GameData self=this;
            System.gc();
            self.reset();
            return;
            }
          GameCanvas.selectedFile=GameCanvas.findFile(title);
          GameData self=this;
          System.gc();
          self.reset();
          return;
          }
        }
      else if (component!=backButton&&component!=confirmMenu2)
        {
        if (component==settingsMenu&&action==0)
          {
          // In link mode 2 with a link stored, select opens that link and empties the stored
          // value.
          if(pendingMode==2&&pendingLink!=null&&pendingLink!="")
            {
            openLink(pendingLink);
            pendingLink="";
            return;
            }
          }
        else if (component==helpMenu&&action==0)
          {
          Clock.setStage(0);
          return;
          }
        else if (component==subMenu)
          {
          // Back from the profile menu returns to the main menu.
          if (action==1)
            {
            GameCanvas.setScreen(backButton);
            return;
            }
          if (action==0)
            {
            // openDialog stays 1 for texts[245] and for any title not matched below, which then
            // open dialog -1; the matched profile entries clear it and do their own work.
            int dialog=-1;
            int openDialog=1;
            // While the Clock runs, every profile entry is passed to handleRunningClock.
            if(Clock.isRunning())
              {
              handleRunningClock(component);
              return;
              }
            if(title==GameCanvas.texts[173])
              {
              dialog=0;
              openDialog=0;
              NameEntry.loadSlot(NameEntry.selected);
              }
            else if(title==GameCanvas.texts[174])
              {
              dialog=1;
              openDialog=0;
              // A new profile is refused with a notice when every slot is taken.
              if(NameEntry.isFull())
                {
                MenuScreen menu=new MenuScreen(Main.instance.game);
                menu.show(component,Options.display);
                menu.showMessage(GameCanvas.texts[174],GameCanvas.getText(224),this);
                GameCanvas.setScreen(menu);
                return;
                }
              GameCanvas.lastIdleCheck=11;
              BaseCanvas.runSimpleAction(1);
              }
            else if(title==GameCanvas.texts[175])
              {
              dialog=2;
              openDialog=0;
              GameCanvas.lastIdleCheck=11;
              BaseCanvas.runSimpleAction(1);
              }
            else if(title==GameCanvas.texts[176])
              {
              // Drawing is suppressed until the yes/no menu answers; its header shows the selected
              // profile's name.
              MenuScreen.skipDraw=true;
              dialog=4;
              openDialog=0;
              yesNoMenu=new MenuScreen(Main.instance.game);
              yesNoMenu.clear();
              yesNoMenu.show(component,Options.display);
              yesNoMenu.header=new MessageBox(null,NameEntry.names[NameEntry.selected],0,38,0,(byte)0,0,this);
              yesNoMenu.showList(GameCanvas.texts[177],null,new String[]{GameCanvas.texts[134],GameCanvas.texts[135]},true,0,this);
              GameCanvas.setScreen(yesNoMenu);
              }
            else if(title==GameCanvas.texts[245])
              {
              resumeRequested=true;
              openDialog=1;
              }
            else if(title==GameCanvas.texts[210])
              {
              openDialog=0;
              // The colour picker is an input screen with an embedded three-row list as its child;
              // colorIndex and colorStep start at 0 and the preview is drawn before showing it.
              musicMenu=new MenuScreen(Main.instance.game);
              colorText=" ";
              colorLabels=new String[3];
              colorValues=new int[3];
              colorIndex=0;
              colorLabels=new String[3];
              musicMenu.compact=true;
              musicMenu.textWidth=80;
              musicMenu.showInput(GameCanvas.texts[210]," ",this,true);
              musicMenu.child=new MenuScreen(Main.instance.game);
              musicMenu.child.compact=true;
              musicMenu.child.showList(GameCanvas.texts[210],new String[]{"","",""},new String[]{"","",""},false,0,this);
              musicMenu.child.owner=musicMenu;
              musicMenu.child.embedded=true;
              musicMenu.setSoftKeyEnabled((byte)0, false);
              musicMenu.setSoftKeyEnabled((byte)1, true);
              musicMenu.show(subMenu,Options.display);
              colorStep=0;
              updateColorPreview();
              GameCanvas.setScreen(musicMenu);
              }
            if(openDialog!=0)
              GameCanvas.openDialog(dialog,component,title);
            return;
            }
          }
        else if (component==null)
          {
          if (action==0)
            {
            GameCanvas.lastIdleCheck=11;
            BaseCanvas.runSimpleAction(1);
            return;
            }
          if (action==1)
            {
            GameCanvas.setScreen(subMenu);
            return;
            }
          }
        else if (component==null)
          {
          return;
          }
        else if (component==null)
          {
          if (action!=0)
            {
            cancelFlag=false;
            waitingFlag=false;
            openSubScreen((byte)0,null,false);
            pendingMenu=null;
            return;
            }
          }
        else if (component==null)
          {
          return;
          }
        else if (component==colorMenu)
          {
          if (action==0)
            {
            // Select ends the game with the cheque: both alerts are dropped, the cheque shows the
            // level name and score, state 10 starts with a 40-tick delay, and the end sound plays.
            colorMenu=null;
            confirmMenu2=null;
            chequeItems[0].setText(null,levelNames[currentLevel],0);
            chequeItems[1].setText(null,new StringBuffer().append("").append(score).toString(),0);
            setMenuVisible(false);
            activeItems=chequeItems;
            startTransition((byte)0);
            gameState=10;
            frameDelay=40;
            busyFlag=false;
            phoneUsed=true;
            gameOver=true;
            finishedFlag=true;
            isBusy=true;
            GameCanvas.setScreen(this);
            BaseCanvas.runAction(3,8);
            // Profile statistics are updated only when cheatUsed is false; the best score is
            // replaced only by a higher score.
            if(!cheatUsed)
              {
              if(score>NameEntry.bestScore[NameEntry.selected])
                NameEntry.bestScore[NameEntry.selected]=score;
              NameEntry.gamesPlayed[NameEntry.selected]++;
              NameEntry.totalPrize[NameEntry.selected]+=levelScores[currentLevel];
              NameEntry.totalScore[NameEntry.selected]+=score;
              bonusAmount=levelScores[currentLevel];
              // Seconds per level from the stored milliseconds: 90000 ms over level 3 gives 30. A
              // stored best of 0 counts as unset and is always replaced.
              int timePerLevel=NameEntry.totalTime[NameEntry.selected]/1000/currentLevel;
              if(NameEntry.bestTime[NameEntry.selected]==0)
                NameEntry.bestTime[NameEntry.selected]=timePerLevel;
              else if(timePerLevel<NameEntry.bestTime[NameEntry.selected])
                NameEntry.bestTime[NameEntry.selected]=timePerLevel;
              // The current streak is kept as best if larger, then reset to 0 before the profiles
              // are saved.
              if(NameEntry.currentStreak[NameEntry.selected]>NameEntry.bestStreak[NameEntry.selected])
                NameEntry.bestStreak[NameEntry.selected]=NameEntry.currentStreak[NameEntry.selected];
              NameEntry.currentStreak[NameEntry.selected]=0;
              NameEntry.saveProfiles();
              }
            return;
            }
          if (action==1)
            {
            // Back at cheque stage 2 returns to the fallback alert; otherwise it returns to the
            // pause menu with isEnabled set. Both set animDelay to 4.
            if(chequeStage==2)
              {
              colorMenu=null;
              GameCanvas.setScreen(fallbackAlert);
              animDelay=4;
              return;
              }
            colorMenu=null;
            isEnabled=true;
            GameCanvas.setScreen(confirmMenu2);
            animDelay=4;
            return;
            }
          }
        else if (musicMenu!=null&&(component==musicMenu||musicMenu.child!=null&&component==musicMenu.child))
          {
          if (action==2)
            {
            // From 0 the previous step gives 7, and from 7 the next step gives 0; colorStep
            // restarts so the preview starts over.
            if(--colorIndex<0)
              colorIndex=7;
            colorStep=0;
            updateColorPreview();
            return;
            }
          if (action==3)
            {
            if(++colorIndex>=8)
              colorIndex=0;
            colorStep=0;
            updateColorPreview();
            return;
            }
          // Any other action on the picker or its list closes both and returns to the profile
          // menu.
          musicMenu.child=null;
          musicMenu=null;
          GameCanvas.setScreen(subMenu);
          return;
          }
        else if (backMenu!=null&&(component==backMenu||backMenu.child!=null&&component==backMenu.child))
          {
          if (action==0)
            {
            backMenu=null;
            // texts[134] starts a new game with exitingFlag set, texts[135] returns to the main
            // menu, and any other title acts like texts[134].
            if(title==GameCanvas.texts[134])
              {
              exitingFlag=true;
              startNewGame(component);
              return;
              }
            if(title==GameCanvas.texts[135])
              {
              if(BaseCanvas.enabledChannels[0])
                BaseCanvas.runAction(3,0);
              GameCanvas.setScreen(backButton);
              return;
              }
            exitingFlag=true;
            startNewGame(component);
            return;
            }
          if (action==1)
            {
            backMenu=null;
            if(BaseCanvas.enabledChannels[0])
              BaseCanvas.runAction(3,0);
            GameCanvas.setScreen(backButton);
            return;
            }
          }
        else if (soundMenu!=null&&(component==soundMenu||soundMenu.child!=null&&component==soundMenu.child))
          {
          if (action==0)
            {
            soundMenu=null;
            // texts[134] and any unmatched title reset the game with exitingFlag cleared;
            // texts[135] returns to the main menu.
            if(title==GameCanvas.texts[134])
              {
              exitingFlag=false;
              BaseCanvas.runSimpleAction(1);
              GameData self=this;
              System.gc();
              self.reset();
              return;
              }
            if(title==GameCanvas.texts[135])
              {
              GameCanvas.setScreen(backButton);
              BaseCanvas.runAction(3,0);
              return;
              }
            exitingFlag=false;
            BaseCanvas.runSimpleAction(1);
            GameData self=this;
            System.gc();
            self.reset();
            return;
            }
          if (action==1)
            {
            GameCanvas.setScreen(backButton);
            BaseCanvas.runAction(3,0);
            return;
            }
          }
        else if (component==drawMarkers)
          {
          if (action==1)
            {
            drawMarkers=null;
            GameCanvas.setScreen(backButton);
            return;
            }
          // texts[211] opens the score screen with its second soft key enabled; texts[16] sets
          // lastIdleCheck to 11. While the Clock runs, both go to handleRunningClock.
          if(title==GameCanvas.texts[211])
            {
            if(Clock.isRunning())
              {
              handleRunningClock(component);
              return;
              }
            showScreenFull((byte)0,backButton,true,true,false);
            scoreList.setSoftKeyEnabled((byte)1, true);
            return;
            }
          if(title==GameCanvas.texts[16])
            {
            if(Clock.isRunning())
              {
              handleRunningClock(component);
              return;
              }
            BaseCanvas.runSimpleAction(1);
            GameCanvas.lastIdleCheck=11;
            return;
            }
          }
        else if (component==introAlert)
          {
          if (action==0)
            {
            // The first select only turns the page; the second writes texts[47] to the answer bar
            // and starts a round in state 6.
            if(introPage==0)
              {
              introPage=1;
              infoItem.setState((byte)0);
              cursorFlag=1;
              return;
              }
            answerBar.setText(null,GameCanvas.texts[47],0);
            itemIndex=0;
            delayCounter=30;
            gameState=6;
            resetRound();
            clearState();
            GameCanvas.clearKeys();
            GameCanvas.setScreen(this);
            return;
            }
          if (action==1)
            {
            // Back skips the intro: the round is reset and needsReset cleared without changing
            // gameState.
            resetRound();
            needsReset=false;
            clearState();
            GameCanvas.clearKeys();
            GameCanvas.setScreen(this);
            return;
            }
          if (action==2)
            {
            // Paging moves only when scrollPos equals scrollStart. With three pages, going back
            // from 0 gives 2 with scrollStart 0; going forward from 2 gives 0 with scrollStart 2.
            if(scrollPos==scrollStart)
              {
              scrollPos--;
              if(scrollPos<0)
                {
                scrollPos=Tips.pages.length-1;
                scrollStart=0;
                return;
                }
              }
            }
          else if (action==3&&scrollPos==scrollStart)
            {
            scrollPos++;
            if(scrollPos>=Tips.pages.length)
              {
              scrollPos=0;
              scrollStart=Tips.pages.length-1;
              return;
              }
            }
          }
        else if (component==NameEntry.detailMenu)
          {
          // Back from the profile detail drops it and returns to the profile menu.
          if (action==1)
            {
            NameEntry.detailMenu=null;
            GameCanvas.setScreen(subMenu);
            return;
            }
          }
        else if (component==aboutMenu)
          {
          if (action==0)
            {
            aboutMenu=null;
            GameCanvas.setScreen(backButton);
            BaseCanvas.runAction(3,0);
            return;
            }
          }
        else if (component==gameOverForm&&action==0)
          {
          // Select drops the game-over form and shows the question menu with soft keys reset.
          gameOverForm=null;
          SoftKeys.reset();
          SoftKeys.pendingKey = 0;
          GameCanvas.setScreen(questionMenu);
          }
        }
      else if (action==1)
        {
        // Back on the pause menu drops it and resumes the game with state and keys cleared.
        if(component==confirmMenu2)
          {
          confirmMenu2=null;
          isEnabled=false;
          clearState();
          GameCanvas.clearKeys();
          resumeGame();
          return;
          }
        }
      else if (action==0)
        {
        // With the Clock running and its first option chosen, the high score menu or help alert is
        // shown; there is no return, so the title checks below still run.
        if(Clock.isRunning()&&title==(String)Clock.getOption(0))
          {
          if(Clock.mode==1)
            {
            hiscoreMenu.show(component,Options.display);
            GameCanvas.setScreen(hiscoreMenu);
            }
          else
            {
            helpMenu.showMessage(title,GameCanvas.texts[105],this);
            helpMenu.show(component,Options.display);
            helpMenu.setSoftKeyEnabled((byte)0, true);
            helpMenu.setSoftKeyEnabled((byte)1, true);
            GameCanvas.setScreen(helpMenu);
            }
          }
        // texts[25] starts a new game with exitingFlag cleared.
        if(title==GameCanvas.texts[25])
          {
          exitingFlag=false;
          startNewGame(component);
          return;
          }
        if(title==GameCanvas.texts[256]||title==GameCanvas.texts[125])
          {
          if(Clock.isRunning())
            {
            // With a limit set, the clock ends once elapsed days reach it: limit 7 and 7 days give
            // 7 > 6, so phase 6.
            if(Clock.limit!=-1&&GameCanvas.elapsedDays>Clock.limit-1)
              {
              Clock.setPhase(6);
              return;
              }
            BaseCanvas.runSimpleAction(1);
            Clock.setPhase(5);
            return;
            }
          startNewGame(component);
          return;
          }
        if(title==GameCanvas.texts[24])
          {
          // Resuming from the pause menu adds the pause length to Clock.pausedTime: paused at
          // 10000 ms and resumed at 13500 ms adds 3500, and pauseStart returns to 0.
          if(component==confirmMenu2)
            {
            clearState();
            GameCanvas.setScreen(this);
            resumeGame();
            GameCanvas.clearKeys();
            if(Clock.pauseStart!=0L)
              {
              Clock.pausedTime+=System.currentTimeMillis()-Clock.pauseStart;
              Clock.pauseStart=0L;
              return;
              }
            }
          }
        else if(title==GameCanvas.texts[15])
          {
          if(Clock.isRunning())
            {
            handleRunningClock(component);
            return;
            }
          showScreenFull((byte)0,backButton,true,false,false);
          scoreList.setSoftKeyEnabled((byte)1, true);
          return;
          }
        else if(title==GameCanvas.texts[16])
          {
          openSubScreen((byte)1,component,true);
          return;
          }
        else if(title==GameCanvas.texts[17])
          {
          // The options list is refreshed before it is shown; isFlashing records whether it was
          // opened outside the main menu.
          refreshOptions();
          optionsList.show(component,Options.display);
          if(component==backButton)
            isFlashing=false;
          else
            isFlashing=true;
          GameCanvas.setScreen(optionsList);
          isSmallScreen=true;
          return;
          }
        else if(title==GameCanvas.texts[168])
          {
          // The profile menu always opens with its first row selected and scrolled to the top.
          subMenu.show(component,Options.display);
          subMenu.selectedIndex=0;
          subMenu.scrollTop=0;
          GameCanvas.setScreen(subMenu);
          return;
          }
        else if(title==GameCanvas.texts[18])
          {
          difficultyMenu.selectedIndex=0;
          difficultyMenu.show(component,Options.display);
          GameCanvas.setScreen(difficultyMenu);
          return;
          }
        else if(title==GameCanvas.texts[19]&&!debugMode)
          {
          // The version is read from the MIDlet-Version property; any exception leaves it empty
          // and the about text is still shown.
          String version="";
          try
            {
            version=((MIDlet)BaseCanvas.midlet).getAppProperty("MIDlet-Version").trim();
            }
          catch (Exception e) {}
          MenuScreen menu=new MenuScreen(Main.instance.game);
          if(GameCanvas.showBuildName)
            menu.showMessage(title,GameCanvas.format(107, new String[]{version, "$Name:  $"}),this);
          else
            menu.showMessage(title,GameCanvas.format(106, new String[]{version}),this);
          menu.show(component,Options.display);
          GameCanvas.setScreen(menu);
          return;
          }
        else if(title==GameCanvas.texts[19]&&debugMode)
          {
          String version="";
          try
            {
            version=((MIDlet)BaseCanvas.midlet).getAppProperty("MIDlet-Version").trim();
            }
          catch (Exception e) {}
          MenuScreen menu=new MenuScreen(Main.instance.game);
          menu.showMessage(title,GameCanvas.format(268, new String[]{version}),this);
          menu.show(component,Options.display);
          GameCanvas.setScreen(menu);
          return;
          }
        else if(title==GameCanvas.texts[104])
          {
          settingsMenu.showMessage(title,GameCanvas.texts[105],this);
          settingsMenu.show(component,Options.display);
          settingsMenu.setSoftKeyEnabled((byte)0, true);
          settingsMenu.setSoftKeyEnabled((byte)1, true);
          GameCanvas.setScreen(settingsMenu);
          return;
          }
        else if(title==GameCanvas.texts[20])
          {
          languageMenu=new MenuScreen(Main.instance.game);
          languageMenu.showMessage(GameCanvas.texts[20],GameCanvas.texts[99],this);
          languageMenu.show(component,Options.display);
          languageMenu.setSoftKeyEnabled((byte)0, true);
          languageMenu.setSoftKeyEnabled((byte)1, true);
          GameCanvas.setScreen(languageMenu);
          return;
          }
        else if(title==GameCanvas.texts[127])
          {
          speedMenu=new MenuScreen(Main.instance.game);
          speedMenu.showMessage(GameCanvas.texts[127],GameCanvas.texts[103],this);
          speedMenu.show(component,Options.display);
          speedMenu.setSoftKeyEnabled((byte)0, true);
          speedMenu.setSoftKeyEnabled((byte)1, true);
          GameCanvas.setScreen(speedMenu);
          return;
          }
        else if(title==GameCanvas.texts[21])
          {
          // The colour alert is opened directly over the game screen with both soft keys enabled
          // and isEnabled set.
          BaseCanvas.runSimpleAction(1);
          colorMenu=new MenuScreen(Main.instance.game);
          colorMenu.showMessage(GameCanvas.texts[21],GameCanvas.texts[209],this);
          colorMenu.show(this,Options.display);
          colorMenu.setSoftKeyEnabled((byte)0, true);
          colorMenu.setSoftKeyEnabled((byte)1, true);
          GameCanvas.setScreen(colorMenu);
          isEnabled=true;
          animDelay=4;
          return;
          }
        else if(title==GameCanvas.texts[23])
          {
          // texts[23] starts a new game with exitingFlag set, unless the Clock is running.
          if(Clock.isRunning())
            {
            handleRunningClock(component);
            return;
            }
          exitingFlag=true;
          startNewGame(component);
          return;
          }
        }
      }
    else if (action==0&&component==null)
      {
      GameCanvas.setScreen(backButton);
      BaseCanvas.runAction(3,0);
      return;
      }
    }

}
