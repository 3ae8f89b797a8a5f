/*
 * Draws two scrolling waveforms in three layers: a prerendered background image, the drawing of
 * the active controller of each deck pair (1 or 3 on side A, 2 or 4 on side B), and a translucent
 * foreground image with edge fades, shadow and play position arrows. While a panel is enabled, it
 * has its own java.util.Timer that fires every 16 ms. The timer calls repaint only when segments
 * are queued or a controller reports a pending change. All panels share one static segment queue
 * and one static calculation thread. The thread takes segments, reloads them and requests
 * repaints. setEnabled, which is triggered by resizing, starts and stops the timer and thread, and
 * a static count of enabled panels decides when the thread ends. The positions of both active
 * players are read together from a native player group. Zoom changes clamp and snap the value,
 * then invalidate the active controllers.
 */
package com.solvato.waveformcontrol.swing;

import com.bley.javax.swing.SwingFactory_HC;
import com.solvato.model.pn.PlayerFmod4;
import com.solvato.model.pn.PlayerGroups;
import com.solvato.waveformcontrol.core.TwoPlayerBeatTickController;
import com.solvato.waveformcontrol.core.TwoPlayerBeatTickListener;
import com.solvato.waveformcontrol.core.UM30WaveformSettings;
import com.solvato.waveformcontrol.core.WaveformController_AC;
import com.solvato.waveformcontrol.core.WaveformSettings;
import com.solvato.waveformcontrol.core.WaveformSettings_IF;
import com.solvato.waveformcontrol.core.WaveformStyle;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

import model.playernative.gotcha.GException;
import model.playernative.gotcha.GLongVector;
import model.playernative.gotcha.GPlayer;
import model.playernative.gotcha.GPlayerGroup;
import model.playernative.gotcha.GPositionGranularity;
import model.playernative.gotcha.GSystem;
import model.playernative.gotcha.Gotcha;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXButton;

@SuppressWarnings("serial")
public class WaveformPanel extends JPanel {

  /**
   * Zoom is kept between a quarter and four times this value, that is from about 2.083 to about
   * 33.333.
   */
  public static final double DEFAULT_ZOOM = 8.333333333333334;
  private static final double MINIMUM_ZOOM = DEFAULT_ZOOM / 4;
  private static final double MAXIMUM_ZOOM = DEFAULT_ZOOM * 4;
  /**
   * zoomIn divides by this factor and zoomOut multiplies by it, so two steps halve or double the
   * zoom, and four zoomIn steps go from DEFAULT_ZOOM to MINIMUM_ZOOM.
   */
  private static final double ZOOM_FACTOR = Math.sqrt(2.0D);
  /**
   * The foreground image draws translucent arrows with this height; the unaccelerated path draws
   * smaller opaque ones with height ARROW_SIZE - 1.
   */
  private static final int ARROW_SIZE = 4;

  /**
   * Looks up "waveform/" + key through the Swing factory. If the factory class is missing, a
   * NullPointerException occurs, or the message is null or empty, it prints the path and returns
   * the bare key, so a tooltip reads for example "zoom/in".
   */
  protected static String i18n(String key) {
    String _xPath = "waveform/" + key;
    String _message = null;
    try {
      _message = SwingFactory_HC.getInstance().createMessageNew(_xPath);
    } catch (NoClassDefFoundError | NullPointerException _exception) {
    }
    if (_message != null && _message.length() > 0) {
      return _message;
    } else {
      System.out.println("I18n missing: " + _xPath);
    }
    return key;
  }

  /**
   * The sign of height sets the direction: a positive height draws a downward triangle whose
   * widest row (2*height px) lies at y and whose 2 px tip lies at x..x+1, and a negative height
   * mirrors it upward from y. For example, height 3 at x 10 gives rows 6, 4 and 2 px wide starting
   * at x 8, 9 and 10. Opaque mode fills each pixel once; otherwise the rectangles overlap, so a
   * translucent color builds up toward the tip column.
   */
  protected static void fillArrow(Graphics2D g2d, int x, int y, int height, boolean opaque) {
    if (height > 0) {
      if (opaque) {
        for (int i = height; i > 0; i--) {
          g2d.fillRect(x - i + 1, y + height - i, i * 2, 1);
        }
      } else {
        for (int i = height; i > 0; i--) {
          g2d.fillRect(x - i + 1, y, i * 2, height - i + 1);
        }
      }
    } else {
      if (opaque) {
        for (int i = height; i < 0; i++) {
          g2d.fillRect(x + i + 1, y + height - i, -i * 2, 1);
        }
      } else {
        for (int i = height; i < 0; i++) {
          g2d.fillRect(x + i + 1, y + height - i, -i * 2, -height + i + 1);
        }
      }
    }
  }

  /**
   * This is the period in milliseconds for Timer.schedule, so the panel is checked at most 1000/16
   * = 62.5 times per second.
   */
  private static final int refreshRate = 16; // reaches 60 Hz

  private static boolean isAccelerated = false;
  private static boolean isAccelerationDetected = false;
  /**
   * All panels share this thread. The first panel enabled while it is null starts it, and it is
   * set back to null when enabledPanelCount drops to zero. processWaveformSegmentQueue loops only
   * while it is non-null and not interrupted.
   */
  private static Thread calculationThread = null;
  /**
   * Panels whose refresh timer runs. The calculation thread stops when the last of them is
   * disabled.
   */
  private static int enabledPanelCount = 0;
  /**
   * All panels share this queue, which holds at most 64 segments. addToWaveformSegmentQueue drops
   * segments beyond that with a warning, and the queue is cleared when the last panel is disabled.
   */
  private static ArrayBlockingQueue<WaveformSegment> waveformSegmentQueue =
      new ArrayBlockingQueue<>(64);

  /**
   * These hold the size cached by setPanelSize, which updates them only while the panel is
   * enabled. panelWidthThird is the x of the play position, and panelHeightHalf splits the upper
   * half from the lower half.
   */
  int panelWidth, panelHeight = 0, panelWidthThird;
  private int panelHeightHalf;
  /**
   * Only one image pair is ever built, the volatile pair or the buffered pair, depending on
   * WaveformSegment.useVolatileImages. A null foreground image makes the next paint rebuild both.
   */
  private BufferedImage foregroundImageBuff;
  private VolatileImage foregroundImageVolatile;
  private BufferedImage backgroundImageBuff;
  private VolatileImage backgroundImageVolatile;

  private Logger logger;

  private double zoom = DEFAULT_ZOOM;
  private TimerTask timerTask;
  private Timer refreshTimer;
  /**
   * There is one controller per deck. Decks 1 and 3 share the A settings and decks 2 and 4 the B
   * settings, and only the controllers whose IDs match the active native players are drawn.
   */
  private WaveformController_AC waveformControllerA1;
  private WaveformController_AC waveformControllerB2;
  private WaveformController_AC waveformControllerA3;
  private WaveformController_AC waveformControllerB4;
  /**
   * Each of these reports beat ticks for one deck pair, 1 with 2 and 3 with 4.
   */
  private TwoPlayerBeatTickController beatTickController12;
  private TwoPlayerBeatTickController beatTickController34;

  private JPanel actionTriggerButtonPanel;
  private JPanel actionTriggerButtonPanel13;
  private JPanel actionTriggerButtonPanel24;
  private JPanel zoomPanel;
  private JXButton b_ActiionTrigger1;
  private JXButton b_ActiionTrigger2;
  private JXButton b_ActiionTrigger3;
  private JXButton b_ActiionTrigger4;
  private JXButton b_zoomIN;
  private JXButton b_zoomOUT;
  private JXButton b_zoomRESET;

  /**
   * Set in the constructor. When a GException is thrown there, it stays null, as do the players
   * and group set after it.
   */
  private GSystem gotcha = null;
  /**
   * A is held at index 0 of playerGroup's list and B at index 1. Their IDs select which
   * controllers draw, invalidate and close files.
   */
  private GPlayer gotchaActivePlayerA, gotchaActivePlayerB = null;
  private GPlayerGroup playerGroup = null;

  /**
   * These are the last positions read, in milliseconds, indexed by PlayerGroups.playerIndex.
   * getSyncPosition writes only slots 0 and 1 and keeps the old values when a read fails.
   */
  private long[] positionPlayer = new long[4];

  private PlayerFmod4 activePlayerA1;
  private PlayerFmod4 activePlayerB2;
  private PlayerFmod4 activePlayerA3;
  private PlayerFmod4 activePlayerB4;

  public WaveformPanel(PlayerFmod4 activePlayerA1, PlayerFmod4 activePlayerB2,
      PlayerFmod4 activePlayerA3, PlayerFmod4 activePlayerB4) {
    this.activePlayerA1 = activePlayerA1;
    this.activePlayerB2 = activePlayerB2;
    this.activePlayerA3 = activePlayerA3;
    this.activePlayerB4 = activePlayerB4;
    logger = Logger.getLogger(this.getClass().getName());

    // The pair of decks 1 and 2 starts as the active one. The native group must exist before
    // createActionTriggerButtonPanel runs, because that method reads the IDs of the active
    // players.
    try {
      gotcha = Gotcha.GetGotchaSystemInstance();

      gotchaActivePlayerA = gotcha.retrievePlayerByID(activePlayerA1.getPlayerID());
      gotchaActivePlayerB = gotcha.retrievePlayerByID(activePlayerB2.getPlayerID());

      playerGroup = gotcha.createPlayerGroup();

      playerGroup.addPlayer(gotchaActivePlayerA);
      playerGroup.addPlayer(gotchaActivePlayerB);

    } catch (GException e) {
      e.printStackTrace();
    }

    waveformControllerA1 = new WaveformController(this, activePlayerA1, false,
        UM30WaveformSettings.MIX_WAVEFORM_A.waveformSetting);
    waveformControllerB2 = new WaveformController(this, activePlayerB2, true,
        UM30WaveformSettings.MIX_WAVEFORM_B.waveformSetting);
    waveformControllerA3 = new WaveformController(this, activePlayerA3, false,
        UM30WaveformSettings.MIX_WAVEFORM_A.waveformSetting);
    waveformControllerB4 = new WaveformController(this, activePlayerB4, true,
        UM30WaveformSettings.MIX_WAVEFORM_B.waveformSetting);

    beatTickController12 =
        new TwoPlayerBeatTickController(new WaveformController_AC[] {waveformControllerA1,
            waveformControllerB2});
    beatTickController34 =
        new TwoPlayerBeatTickController(new WaveformController_AC[] {waveformControllerA3,
            waveformControllerB4});

    createActionTriggerButtonPanel();
    createZoomPanel();

    WaveformPanel_ML mouseListener = new WaveformPanel_ML(this);
    addMouseListener(mouseListener);
    addMouseMotionListener(mouseListener);
    addMouseWheelListener(mouseListener);

    setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
    // The system's paint requests are ignored. Redraws come from the refresh timer and the
    // calculation thread calling repaint().
    setIgnoreRepaint(true);

    // The panel stays non-opaque until setPanelSize first sees a positive size.
    setOpaque(false);
    setBackground(((WaveformSettings) waveformControllerA1.getWaveformSettings()).getBackgroundColor());

    setLayout(null);

    // Resizing to 1 px or less stops the refresh timer via setEnabled, and the calculation thread
    // when no other panel is enabled; growing again restarts them.
    addComponentListener(new ComponentAdapter() {

      @Override
      public void componentResized(ComponentEvent e) {
        setEnabled(getWidth() > 1 && getHeight() > 1);
      }
    });
  }

  protected JPanel getZoomPanel() {
    return zoomPanel;
  }

  protected JPanel getActionTriggerButtonPanel13() {
    return actionTriggerButtonPanel13;
  }

  protected JPanel getActionTriggerButtonPanel() {
    return actionTriggerButtonPanel;
  }

  protected JPanel getActionTriggerButtonPanel24() {
    return actionTriggerButtonPanel24;
  }

  /**
   * Replaces slot 0 of the group's list and updates which of buttons 1 and 3 is visible. The
   * player is handed to controller 1 or 3 according to its ID; any other ID changes the group but
   * no controller. drawWaveform then picks its controller by this player's ID.
   */
  public void setGotchaActivePlayerA(PlayerFmod4 playerA) {
    try {
      gotchaActivePlayerA = gotcha.retrievePlayerByID(playerA.getPlayerID());
      playerGroup.getPlayerList().set(0, gotchaActivePlayerA);
      updateActionTriggerButtonPanel();
      if (playerA.getPlayerID() == 1) {
        waveformControllerA1.setPlayer(playerA);
      }
      if (playerA.getPlayerID() == 3) {
        waveformControllerA3.setPlayer(playerA);
      }
    } catch (GException e) {
      logger.log(Level.WARNING, "", e);
    }
  }

  /**
   * Works like setGotchaActivePlayerA, but for slot 1, buttons 2 and 4, and controllers 2 and 4.
   */
  public void setGotchaActivePlayerB(PlayerFmod4 playerB) {
    try {
      gotchaActivePlayerB = gotcha.retrievePlayerByID(playerB.getPlayerID());
      playerGroup.getPlayerList().set(1, gotchaActivePlayerB);
      updateActionTriggerButtonPanel();
      if (playerB.getPlayerID() == 2) {
        waveformControllerB2.setPlayer(playerB);
      }
      if (playerB.getPlayerID() == 4) {
        waveformControllerB4.setPlayer(playerB);
      }
    } catch (GException e) {
      logger.log(Level.WARNING, "", e);
    }
  }

  /**
   * The method is synchronized because both paints and other callers share positionPlayer. A call
   * for group A reads both active players with one native call into slots 0 and 1. A call for
   * group B only returns the cached slot, so drawWaveform asks for group A first to get both
   * values from the same read.
   */
  public synchronized long getSyncPosition(PlayerGroups playerGroups) {

    // group A reads the positions of both active players at once
    if (playerGroups.equals(PlayerGroups.PLAYER_GROUP_A)) {
      GLongVector positions = null;

      try {
        positions = playerGroup.getPositions(GPositionGranularity.MILLISECONDS);
      } catch (GException e) {
        e.printStackTrace();
      }

      if (positions != null) {
        positionPlayer[0] = positions.get(0).intValue();
        positionPlayer[1] = positions.get(1).intValue();
      }
    }

    // A negative playerIndex prints a message and yields 0.
    if (playerGroups.playerIndex >= 0) {
      return positionPlayer[playerGroups.playerIndex];
    }

    System.out.println("getSyncPosition: falsche index!!!");
    return 0L;
  }

  /**
   * If getId throws, both IDs stay 0 and no visibility changes. Visibility also stays as it was
   * for an ID outside 1 to 4, so at most one button of each pair 1/3 and 2/4 is switched on.
   */
  public void updateActionTriggerButtonPanel() {
    int activePlayerA_ID = 0;
    int activePlayerB_ID = 0;
    try {
      activePlayerA_ID = gotchaActivePlayerA.getId();
      activePlayerB_ID = gotchaActivePlayerB.getId();
    } catch (GException e) {
      e.printStackTrace();
    }

    if (activePlayerA_ID == 1) {
      b_ActiionTrigger1.setVisible(true);
      b_ActiionTrigger3.setVisible(false);
    }
    if (activePlayerA_ID == 3) {
      b_ActiionTrigger1.setVisible(false);
      b_ActiionTrigger3.setVisible(true);
    }
    if (activePlayerB_ID == 2) {
      b_ActiionTrigger4.setVisible(false);
      b_ActiionTrigger2.setVisible(true);
    }
    if (activePlayerB_ID == 4) {
      b_ActiionTrigger2.setVisible(false);
      b_ActiionTrigger4.setVisible(true);
    }
  }

  /**
   * Builds two transparent sub-panels, one for buttons 1 and 3 and one for buttons 2 and 4,
   * stacked in an outer panel whose push gaps center them vertically. hidemode 2 gives hidden
   * buttons zero size, and the outer panel starts hidden and is not added to this panel here.
   */
  private void createActionTriggerButtonPanel() {
    actionTriggerButtonPanel13 = new JPanel();
    actionTriggerButtonPanel13.setOpaque(true);
    actionTriggerButtonPanel13.setBackground(new Color(0, 0, 0, 0));
    actionTriggerButtonPanel13.setLayout(new MigLayout("inset 0,gap 0,hidemode 2", "[]", "[][]"));

    actionTriggerButtonPanel24 = new JPanel();
    actionTriggerButtonPanel24.setOpaque(true);
    actionTriggerButtonPanel24.setBackground(new Color(0, 0, 0, 0));
    actionTriggerButtonPanel24.setLayout(new MigLayout("inset 0,gap 0, hidemode 2", "[]", "[][]"));

    // updateUI is called by the JComponent constructor and on every look-and-feel change, so
    // overriding it keeps MiniButtonUI on the button.
    b_ActiionTrigger1 = new JXButton("AT1") {
      public void updateUI() {
        setUI(new MiniButtonUI());
      }
    };
    b_ActiionTrigger1.setToolTipText(i18n("Actiontrigger/PlayerA"));

    b_ActiionTrigger2 = new JXButton("AT2") {
      public void updateUI() {
        setUI(new MiniButtonUI());
      }
    };
    b_ActiionTrigger2.setToolTipText(i18n("Actiontrigger/PlayerB"));

    b_ActiionTrigger3 = new JXButton("AT3") {
      public void updateUI() {
        setUI(new MiniButtonUI());
      }
    };
    b_ActiionTrigger3.setToolTipText(i18n("Actiontrigger/PlayerC"));

    b_ActiionTrigger4 = new JXButton("AT4") {
      public void updateUI() {
        setUI(new MiniButtonUI());
      }
    };
    b_ActiionTrigger4.setToolTipText(i18n("Actiontrigger/PlayerD"));

    // This runs before the buttons are added, so exactly one button per pair is visible when the
    // active IDs are 1 to 4.
    updateActionTriggerButtonPanel();

    actionTriggerButtonPanel13.add(b_ActiionTrigger1, "cell 0 0");
    actionTriggerButtonPanel13.add(b_ActiionTrigger3, "cell 1 0");
    actionTriggerButtonPanel24.add(b_ActiionTrigger2, "cell 0 0");
    actionTriggerButtonPanel24.add(b_ActiionTrigger4, "cell 1 0");

    actionTriggerButtonPanel = new JPanel();
    actionTriggerButtonPanel.setOpaque(true);
    actionTriggerButtonPanel.setBackground(new Color(0, 0, 0, 0));
    actionTriggerButtonPanel.setLayout(new MigLayout("inset 0,flowy", "[]",
        "1:5:push[]1:5:push[]1:5:push"));
    actionTriggerButtonPanel.add(actionTriggerButtonPanel13);
    actionTriggerButtonPanel.add(actionTriggerButtonPanel24);

    actionTriggerButtonPanel.setVisible(false);
  }

  public JXButton getB_ActiionTrigger1() {
    return b_ActiionTrigger1;
  }

  public JXButton getB_ActiionTrigger2() {
    return b_ActiionTrigger2;
  }

  public JXButton getB_ActiionTrigger3() {
    return b_ActiionTrigger3;
  }

  public JXButton getB_ActiionTrigger4() {
    return b_ActiionTrigger4;
  }

  /**
   * Stacks three buttons vertically on black: + calls zoomIn, 0 calls zoomReset, and − calls
   * zoomOut.
   */
  private void createZoomPanel() {
    zoomPanel = new JPanel();
    zoomPanel.setOpaque(true);
    zoomPanel.setBackground(Color.BLACK);
    zoomPanel.setLayout(new MigLayout("inset 5 5 5 5, flowy, fill", "[center]",
        "1:5:push[]1:4[]1:4[]1:5:push"));

    b_zoomIN = new JXButton("+") {
      public void updateUI() {
        setUI(new MiniButtonUI());
      }
    };
    b_zoomIN.setToolTipText(i18n("zoom/in"));
    b_zoomIN.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        zoomIn();
      }
    });
    zoomPanel.add(b_zoomIN, "");

    b_zoomRESET = new JXButton("0") {
      public void updateUI() {
        setUI(new MiniButtonUI());
      }
    };
    b_zoomRESET.setToolTipText(i18n("zoom/normal"));
    b_zoomRESET.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        zoomReset();
      }
    });
    zoomPanel.add(b_zoomRESET, "");

    b_zoomOUT = new JXButton("\u2212") {
      public void updateUI() {
        setUI(new MiniButtonUI());
      }
    };
    b_zoomOUT.setToolTipText(i18n("zoom/out"));
    b_zoomOUT.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        zoomOut();
      }
    });
    zoomPanel.add(b_zoomOUT, "");
  }

  /**
   * Lowers the zoom value; for example, 8.333 becomes about 5.893 and then 4.167.
   */
  public void zoomIn() {
    setZoom(zoom / ZOOM_FACTOR);
  }

  public void zoomOut() {
    setZoom(zoom * ZOOM_FACTOR);
  }

  public void zoomReset() {
    setZoom(DEFAULT_ZOOM);
  }

  /** adjusts image sizes to current panel layout */
  private void setPanelSize() {
    // While the panel is disabled, it returns without caching, so the size lags until
    // setEnabled(true) calls this again. Dropping the foreground image forces both images to be
    // rebuilt at the new size on the next paint, and each controller receives the new size.
    if (panelWidth != getWidth() || panelHeight != getHeight()) {
      if (!isEnabled()) {
        return;
      }
      panelWidth = getWidth();
      panelHeight = getHeight();
      panelWidthThird = panelWidth / 3;
      panelHeightHalf = panelHeight / 2;

      if (WaveformSegment.useVolatileImages) {
        foregroundImageVolatile = null;
      } else {
        foregroundImageBuff = null;
      }
      waveformControllerA1.setPanelSize(getWidth(), getHeight());
      waveformControllerB2.setPanelSize(getWidth(), getHeight());
      waveformControllerA3.setPanelSize(getWidth(), getHeight());
      waveformControllerB4.setPanelSize(getWidth(), getHeight());

      if (panelWidth > 0 && panelHeight > 0) {
        setOpaque(true);
      }
    }
  }

  /**
   * Returns true here, so drawWaveform takes the prerendered image path unless a subclass
   * overrides this.
   */
  public boolean isAccelerated() {
    return true;
  }

  /**
   * Builds both images only when the size is positive and the foreground image is missing or
   * differs from the cached size. Otherwise the early returns keep the current images, which
   * drawWaveform relies on every frame.
   */
  private void createForeAndBackgroundImages() {
    if (panelWidth <= 0 || panelHeight <= 0) {
      return;
    }
    if (WaveformSegment.useVolatileImages) {
      if (foregroundImageVolatile != null && foregroundImageVolatile.getWidth() == panelWidth
          && foregroundImageVolatile.getHeight() == panelHeight) {
        return;
      }
    } else {
      if (foregroundImageBuff != null && foregroundImageBuff.getWidth() == panelWidth
          && foregroundImageBuff.getHeight() == panelHeight) {
        return;
      }
    }

    // The volatile background image is translucent, while the buffered one is opaque and fully
    // covered by clearRect with the background color.
    if (WaveformSegment.useVolatileImages) {
      backgroundImageVolatile =
          getGraphicsConfiguration().createCompatibleVolatileImage(panelWidth, panelHeight,
              Transparency.TRANSLUCENT);
    } else {
      backgroundImageBuff =
          getGraphicsConfiguration().createCompatibleImage(panelWidth, panelHeight,
              Transparency.OPAQUE);
    }
    Graphics2D g2d = null;
    if (WaveformSegment.useVolatileImages) {
      g2d = backgroundImageVolatile.createGraphics();
    } else {
      g2d = backgroundImageBuff.createGraphics();
    }
    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

    g2d.setBackground(((WaveformSettings) waveformControllerA1.getWaveformSettings()).getBackgroundColor());
    g2d.clearRect(0, 0, panelWidth, panelHeight);

    // Brightens everything right of the play position, fading from alpha 0x1F white at
    // panelWidthThird + 1 to transparent at the right edge.
    g2d.setPaint(new GradientPaint(panelWidthThird + 1, 0, new Color(0x1FFFFFFF, true), panelWidth, 0,
        new Color(0x00FFFFFF, true)));
    g2d.fillRect(panelWidthThird + 1, 0, panelWidth, panelHeight);

    g2d.setColor(Color.BLACK);
    // Draws a 4 px black strip at panelWidthThird - 3 through panelWidthThird. Its inner 2 px are
    // covered later by the play line, so with a width of 900 the strip spans x 297..300 and the
    // line x 298..299.
    g2d.fillRect(panelWidthThird - 3, 0, 4, panelHeight);

    // The top and bottom halves each fade from transparent at the outer edge to alpha 0x3F white
    // at the middle row, so the center looks brightest.
    g2d.setPaint(new GradientPaint(0, 0, new Color(0x00FFFFFF, true), 0, panelHeightHalf, new Color(
        0x3FFFFFFF, true)));
    g2d.fillRect(0, 0, panelWidth, panelHeightHalf);

    g2d.setPaint(new GradientPaint(0, panelHeight, new Color(0x00FFFFFF, true), 0, panelHeightHalf,
        new Color(0x3FFFFFFF, true)));
    g2d.fillRect(0, panelHeightHalf, panelWidth, panelHeightHalf);

    // The one-pixel divider at half height is drawn only for the split and layered styles.
    if (waveformControllerA1.getWaveformSettings().getStyle() == WaveformStyle.STYLE_SPLITTED
        || waveformControllerA1.getWaveformSettings().getStyle() == WaveformStyle.STYLE_LAYERED) {
      g2d.setColor(new Color(0x3FFFFFFF, true));
      g2d.fillRect(0, panelHeightHalf, panelWidth, 1);
    }

    g2d.setColor(((WaveformSettings) waveformControllerA1.getWaveformSettings()).getPlayPositionColor());
    // The play position line is 2 px wide, at panelWidthThird-2 .. panelWidthThird-1.
    g2d.fillRect(panelWidthThird - 2, 0, 2, panelHeight);

    // The background graphics are released before g2d is reused for the foreground image.
    g2d.dispose();
    if (WaveformSegment.useVolatileImages) {
      foregroundImageVolatile =
          getGraphicsConfiguration().createCompatibleVolatileImage(panelWidth, panelHeight,
              Transparency.TRANSLUCENT);
      g2d = foregroundImageVolatile.createGraphics();
    } else {
      foregroundImageBuff =
          getGraphicsConfiguration().createCompatibleImage(panelWidth, panelHeight,
              Transparency.TRANSLUCENT);
      g2d = foregroundImageBuff.createGraphics();
    }

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

    // Clears to fully transparent pixels, so only the fades, the shadow and the arrows drawn below
    // cover the waveforms.
    g2d.setBackground(new Color(0x00000000, true));
    g2d.clearRect(0, 0, panelWidth, panelHeight);
    // gradient alpha shadow on the right and left side of the view
    int fadeWidth = Math.min(panelHeight * 2, panelWidthThird);
    // Shifted into the alpha byte, this gives 0xFF000000, which is opaque black.
    final int alpha = 0xff;
    // left:
    g2d.setPaint(new GradientPaint(0, 0, new Color((alpha << 24), true), fadeWidth, 0, new Color(
        0x00000000, true)));
    g2d.fillRect(0, 0, fadeWidth, panelHeight);
    // right:
    g2d.setPaint(new GradientPaint(panelWidth - fadeWidth, 0, new Color(0x00000000, true),
        panelWidth, 0, new Color((alpha << 24), true)));
    g2d.fillRect(panelWidth - fadeWidth, 0, fadeWidth, panelHeight);

    // left shadow
    g2d.setColor(WaveformController.SHADOW_COLOR);
    g2d.fillRect(panelWidthThird - 3, 0, 4, panelHeight);

    // clear area of the play position line
    g2d.setBackground(new Color(0x00000000, true));
    // Clears the 2 px of shadow that cover the play line, so the background's play line shows
    // through. Shadow pixels remain at panelWidthThird-3 and panelWidthThird.
    g2d.clearRect(panelWidthThird - 2, 0, 2, panelHeight);

    // playPosition arrows
    g2d.setColor(((WaveformSettings) waveformControllerA1.getWaveformSettings()).getPlayPositionColor(127));
    // Arrows with height 4 at panelWidthThird - 2 span x panelWidthThird - 5 to panelWidthThird +
    // 2, and their 2 px tips line up with the play line. The top arrow points down from row 0 and
    // the bottom arrow points up from the last row.
    fillArrow(g2d, panelWidthThird - 2, 0, ARROW_SIZE, false);
    fillArrow(g2d, panelWidthThird - 2, panelHeight - 1, -ARROW_SIZE, false);

    g2d.dispose();
  }

  @Deprecated
  public WaveformController_AC getWaveformControllerA1() {
    return waveformControllerA1;
  }

  @Deprecated
  public WaveformController_AC getWaveformControllerB2() {
    return waveformControllerB2;
  }

  /**
   * The listener is registered with both pair controllers, so it receives ticks from decks 1/2 and
   * from decks 3/4.
   */
  public void addBeatTickListener(TwoPlayerBeatTickListener listener) {
    beatTickController12.addBeatTickListener(listener);
    beatTickController34.addBeatTickListener(listener);
  }

  public void removeBeatTickListener(TwoPlayerBeatTickListener listener) {
    beatTickController12.removeBeatTickListener(listener);
    beatTickController34.removeBeatTickListener(listener);
  }

  public double getZoom() {
    return zoom;
  }

  /**
   * Refreshes the cached size first, then clamps and snaps the value with a tolerance of
   * DEFAULT_ZOOM/1000, about 0.00833. Values at or past the limits become the limits, values near
   * DEFAULT_ZOOM become exactly DEFAULT_ZOOM, and values near a whole number are rounded. For
   * example, four zoomIn steps leave rounding error near 2.0833, which is snapped exactly to
   * MINIMUM_ZOOM.
   */
  public void setZoom(double zoom) {
    setPanelSize();
    double delta = DEFAULT_ZOOM / 1000;
    if (zoom < MINIMUM_ZOOM || Math.abs(zoom - MINIMUM_ZOOM) < delta) {
      zoom = MINIMUM_ZOOM;
    } else if (zoom > MAXIMUM_ZOOM || Math.abs(zoom - MAXIMUM_ZOOM) < delta) {
      zoom = MAXIMUM_ZOOM;
    } else if (Math.abs(zoom - DEFAULT_ZOOM) < delta) {
      zoom = DEFAULT_ZOOM;
    } else if (Math.abs(zoom - Math.round(zoom)) < delta) {
      zoom = Math.round(zoom);
    }
    // A change within the tolerance does nothing. Otherwise the foreground image is dropped and
    // only the two active controllers are invalidated.
    if (Math.abs(zoom - this.zoom) > delta) {
      this.zoom = zoom;

      if (WaveformSegment.useVolatileImages) {
        foregroundImageVolatile = null;
      } else {
        foregroundImageBuff = null;
      }

      try {
        getWaveformControllerByPlayerID(gotchaActivePlayerA.getId()).invalidate();
        getWaveformControllerByPlayerID(gotchaActivePlayerB.getId()).invalidate();
      } catch (GException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Picks the controller by half: with a height of 200, a y of 99 gives A1 and a y of 100 gives
   * B2.
   */
  public WaveformController_AC getWaveformControllerByY(int y) {
    if (y < panelHeightHalf) {
      return waveformControllerA1;
    } else {
      return waveformControllerB2;
    }
  }

  /**
   * Any group other than A or B yields null.
   */
  public WaveformController_AC getWaveformController(PlayerGroups playerGroup) {
    if (playerGroup.equals(PlayerGroups.PLAYER_GROUP_A)) {
      return waveformControllerA1;
    } else if (playerGroup.equals(PlayerGroups.PLAYER_GROUP_B)) {
      return waveformControllerB2;
    } else {
      return null;
    }
  }

  /**
   * @param playerID the ID of the player (gPlayer.getId())
   * @return Controller by this ID
   */
  public WaveformController_AC getWaveformControllerByPlayerID(int playerID) {
    // IDs outside 1 to 4 yield null.
    if (playerID == 1) {
      return waveformControllerA1;
    } else if (playerID == 2) {
      return waveformControllerB2;
    } else if (playerID == 3) {
      return waveformControllerA3;
    } else if (playerID == 4) {
      return waveformControllerB4;
    } else {
      return null;
    }
  }

  public WaveformSettings_IF getWfSettings1() {
    return waveformControllerA1.getWaveformSettings();
  }

  public WaveformSettings_IF getWfSettings2() {
    return waveformControllerB2.getWaveformSettings();
  }

  @Override
  protected void paintComponent(Graphics g) {
    drawWaveform(g);
  }

  private void drawWaveform(Graphics g) {
    // Only one of the two foreground images is ever built, so this condition holds on every paint.
    // The size check inside createForeAndBackgroundImages is what prevents a rebuild each frame.
    if (foregroundImageVolatile == null || foregroundImageBuff == null) {
      createForeAndBackgroundImages();
    }
    // Works on a copy, so the hints, composite and clip set here do not leak into the caller's
    // Graphics; the copy is disposed at the end.
    Graphics2D g2d = (Graphics2D) g.create();
    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);

    if (isAccelerated()) {
      // draw prerendered deco image as background:
      if (backgroundImageVolatile != null) {
        g2d.drawImage(backgroundImageVolatile, 0, 0, null);
      } else if (backgroundImageBuff != null) {
        g2d.drawImage(backgroundImageBuff, 0, 0, null);
      }
    } else {
      // Src replaces pixels outright, so the panel is cleared to the background color on every
      // paint before the dividers are drawn.
      g2d.setComposite(AlphaComposite.Src);
      g2d.setBackground(((WaveformSettings) waveformControllerA1.getWaveformSettings()).getBackgroundColor());
      g2d.clearRect(0, 0, panelWidth, panelHeight);

      if (waveformControllerA1.getWaveformSettings().getStyle() == WaveformStyle.STYLE_SPLITTED
          || waveformControllerA1.getWaveformSettings().getStyle() == WaveformStyle.STYLE_LAYERED) {
        // divider line
        g2d.setColor(new Color(0x787878));
        g2d.fillRect(0, panelHeightHalf, panelWidth, 1);

        // left shadow
        g2d.setColor(new Color(0x525252));
        g2d.fillRect(panelWidthThird - 3, panelHeightHalf, 4, 1);

        // playPosition Line
        g2d.setColor(((WaveformSettings) waveformControllerA1.getWaveformSettings()).getPlayPositionColor());
        g2d.fillRect(panelWidthThird - 2, panelHeightHalf, 2, 1);
      }
    }

    // draw bounded waveform in the middle:

    g2d.clipRect(0, 0, panelWidth, panelHeight);

    // Group A must come first, because that call refreshes both cached positions and the group B
    // call only reads slot 1.
    long player1pos = getSyncPosition(PlayerGroups.PLAYER_GROUP_A);
    long player2pos = getSyncPosition(PlayerGroups.PLAYER_GROUP_B);

    long syncPos = player1pos; // default

    // Both controllers get player A's position as the common sync reference, together with their
    // own position. The side B controller is drawn after the side A one, so it lies on top where
    // the two overlap.
    try {
      getWaveformControllerByPlayerID(gotchaActivePlayerA.getId()).drawWaveform(g2d, syncPos,
          player1pos);
      getWaveformControllerByPlayerID(gotchaActivePlayerB.getId()).drawWaveform(g2d, syncPos,
          player2pos);
    } catch (GException e) {
      e.printStackTrace();
    }

    if (isAccelerated()) {
      // draw transparent deco image on the top:
      if (foregroundImageVolatile != null) {
        g2d.drawImage(foregroundImageVolatile, 0, 0, null);
      } else if (foregroundImageBuff != null) {
        g2d.drawImage(foregroundImageBuff, 0, 0, null);
      }
    } else {
      // if not accelerated, paint the play position markers here on each repaint
      g2d.setColor(((WaveformSettings) waveformControllerA1.getWaveformSettings()).getPlayPositionColor());

      // The unaccelerated path draws smaller opaque arrows directly on each repaint, with the same
      // tip alignment as the prerendered ones.
      fillArrow(g2d, panelWidthThird - 2, 0, ARROW_SIZE - 1, true);
      fillArrow(g2d, panelWidthThird - 2, panelHeight - 1, -(ARROW_SIZE - 1), true);

    }

    g2d.dispose();
  }

  @Override
  public synchronized void setEnabled(boolean enabled) {
    if (enabled && (!isShowing() || getWidth() <= 1 || getHeight() <= 1)) {
      enabled = false;
    }

    if (enabled && (refreshTimer == null || !isEnabled())) {
      // A new Timer is created on each start, because a cancelled java.util.Timer cannot schedule
      // again.
      refreshTimer = new Timer("WaveformPanel.refreshTimer");
      timerTask = new TimerTask() {

        @Override
        public void run() {
          // Repaints only when segments are waiting or a controller (of decks 1 to 4, so also the
          // active deck 3 or 4) reports a pending change, so an idle panel does not redraw 60 times
          // a second.
          if (!waveformSegmentQueue.isEmpty() || waveformControllerA1.shouldRepaint()
              || waveformControllerB2.shouldRepaint() || waveformControllerA3.shouldRepaint()
              || waveformControllerB4.shouldRepaint()) {
            repaint();
          }
        }
      };
      // Runs at a fixed delay of refreshRate ms starting immediately, and each start adds one to
      // the shared panel count.
      refreshTimer.schedule(timerTask, 0L, refreshRate);
      enabledPanelCount++;

      if (calculationThread == null) {
        // The runnable is created inside this panel, so repaint() and the logger in the loop refer
        // to the panel that started the thread, even for segments queued by other panels. An
        // IllegalArgumentException ends the loop and is logged.
        calculationThread = new Thread(new Runnable() {

          @Override
          public void run() {
            try {
              processWaveformSegmentQueue();
            } catch (IllegalArgumentException e) {
              logger.log(Level.WARNING, "UM_WRONGPARAM by calculating waveform, calcWaveform()");
            }
          }
        });
        calculationThread.start();
      }
    } else if (!enabled && isEnabled()) {
      if (timerTask != null) {
        timerTask.cancel();
      }
      // The count is lowered only when a timer exists, so disabling a panel that never started one
      // leaves the count unchanged.
      if (refreshTimer != null) {
        refreshTimer.cancel();
        enabledPanelCount--;
      }
      // The queue is cleared before the interrupt, which wakes the blocked take(). The join waits
      // at most 3 seconds, and setting the field to null ends the loop condition even if the
      // interrupt flag is cleared.
      if (calculationThread != null && enabledPanelCount <= 0) {
        waveformSegmentQueue.clear();
        calculationThread.interrupt();
        try {
          calculationThread.join(3000);
        } catch (InterruptedException ex) {
          logger.log(Level.SEVERE, "Can not join waveform calculation thread", ex);
        }
        calculationThread = null;
      }

      try {
        // Only the controllers of the two active players close their files.
        getWaveformControllerByPlayerID(gotchaActivePlayerA.getId()).closeFile();
        getWaveformControllerByPlayerID(gotchaActivePlayerB.getId()).closeFile();
      } catch (GException e) {
        e.printStackTrace();
      }
    }
    super.setEnabled(enabled);
    // This runs after super.setEnabled, so a panel just enabled caches its current size, because
    // setPanelSize skips updates while the panel is disabled.
    setPanelSize();
  }

  public void addToWaveformSegmentQueue(WaveformSegment invalidSegment) {
    // Segments already queued (by equals) are skipped. offer does not block, so when all 64 slots
    // are taken the segment is dropped with a warning.
    if (!waveformSegmentQueue.contains(invalidSegment) && !waveformSegmentQueue.offer(invalidSegment)) {
      logger.warning("Waveform segment queue full!");
    }
  }

  /**
   * <p>
   * Takes each queued waveformSegment and reloads its render image. If an unfinished segment was
   * reloaded and is visible, the panel repaint is called.
   * </p>
   */
  private void processWaveformSegmentQueue() {
    while (calculationThread != null && !calculationThread.isInterrupted()) {
      try {
        // take blocks until a segment arrives or the thread is interrupted. The catch restores the
        // interrupt flag so the loop condition then ends the loop.
        WaveformSegment unfinishedSegment = waveformSegmentQueue.take();

        // The segment is reloaded only if its calculation is unfinished, and a repaint is
        // requested only when the reload returns true and the segment is visible.
        if (!unfinishedSegment.isCalculationFinished() && unfinishedSegment.reloadAndRepaintSegment()
            && unfinishedSegment.isVisible()) {
          repaint();
        }
        // Sleeps 1 ms between segments. An interrupt during the sleep is handled like one during
        // take.
        Thread.sleep(1);
      } catch (InterruptedException e) {
        logger.log(Level.WARNING, "", e);
        Thread.currentThread().interrupt();
      }
    }
  }

}
