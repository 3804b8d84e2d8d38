/*
 * Builds and runs the main collaboration window. init looks up services by name, restores the
 * saved window bounds and divider positions, and builds nested split panes for the tool, control,
 * presentation and application regions. It then places each sharedlet's Java view renderings by
 * their "region" constraint and activates the configured views. m_view2region and m_view2control
 * record each placed view, and the activate and deactivate dispatchers and removeView read them.
 * One presentation view at a time is shown (activeView). A master broadcasts its MIME type over a
 * shared GMS stream, which onMessage and onRequest apply or answer for peers; shutdown saves the
 * geometry.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.concepts.UserID;
import com.zenvotro.gxo.GMS_Destination;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GMS_UserDestinationSelector;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.CapabilitiesManager;
import com.zenvotro.sharedlet.CapabilityListener;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sharedlet.JavaViewConstraints;
import com.zenvotro.sharedlet.LayoutService;
import com.zenvotro.sharedlet.LayoutServiceEvent;
import com.zenvotro.sharedlet.LayoutServiceListener;
import com.zenvotro.sharedlet.NativeRenderer;
import com.zenvotro.sharedlet.PersistentStoreService;
import com.zenvotro.sharedlet.SessionManager;
import com.zenvotro.sharedlet.Sharedlet;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletRoleInfo;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewInfo;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.sharedlet.SharedletViewRenderer;
import com.zenvotro.util.io.StreamUtil;
import com.zenvotro.util.misc.LogManager;
import com.zenvotro.util.misc.StringUtil;
import com.zenvotro.util.ui.ZenvotroJFrame;
import com.zenvotro.util.ui.ImageButton;
import com.zenvotro.util.ui.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Implements the GUI-based collaboration client with the 
 * LayoutService service.
 */
public class DefaultLayoutService implements LayoutService, ActionListener, CapabilityListener, GMS_MessageListener
{
  /**
   * Runs at class load, before the instance field initializers create their Swing components, so
   * those components are built under the Metal look and feel; init sets it again.
   */
  static
  {
    try
    {
      UIManager.setLookAndFeel(new MetalLookAndFeel());
      LogManager.log( "LayoutService", "Setting to metal look n' feel");
    }
    catch (Exception e)
    {
      LogManager.err( "LayoutService", "Unable to set metal look n' feel", e);
      e.printStackTrace();
    }
  }

  // STATIC VALUES
  /**
   * The layer which catches all events.
   */
  protected static final int TRAP_LAYER = JLayeredPane.DEFAULT_LAYER.intValue() + 10;
  
  /** The MIME type of the underlying sharedlet */
  private static final String LAYOUT_MIME = "application/x-sharedletservice-layout";
  /**
   * Role string for the master.  Should be in sync with the layout
   * sharedlet's role names.
   */
  private static final String ROLE_MASTER = "master";
  /**
   * Role string for the slave.  Should be in sync with the layout
   * sharedlet's role names.
   */
  private static final String ROLE_SLAVE = "slave";
  
  /** Origin of an activation requested by the remote master. */
  private static final int ORIGIN_REMOTE = 0;
  /** Origin of an activation requested locally. */
  private static final int ORIGIN_LOCAL = 1;
  
  /**
   * Property for X origin of the collaboration window.
   */
  private static final String KEY_X = "framework.x0";
  /**
   * Property for Y origin of the collaboration window.
   */
  private static final String KEY_Y = "framework.y0";
  /**
   * Property for width of the collaboration window.
   */
  private static final String KEY_WIDTH = "framework.width";
  /**
   * Property for height of the collaboration window.
   */
  private static final String KEY_HEIGHT = "framework.height";

  /**
   * Property for the divider location inside the control panel.
   */
  private static final String KEY_CONTROL_DIV = "control.div";
  /**
   * Property for the divider location between the control and presentation panels.
   */
  private static final String KEY_SMALL_DIV = "small.div";
  /**
   * Property for the divider location above the application panel.
   */
  private static final String KEY_BIG_DIV = "big.div";


  /**
   * Property name to use to send reconfiguration commands.
   */
  private static final String PROPERTY_COMMAND = "c";

  /**
   * Command value for the request that requestActiveSharedlet broadcasts, with the sender's user
   * ID as the message text; only a master answers it in onMessage.
   */
  private static final String CMD_GET_ACTIVE = "gas";
  /**
   * Command value whose message text is a sharedlet MIME type; onMessage activates that
   * sharedlet's views with ORIGIN_REMOTE. It is used both for the master's direct reply and for
   * broadcastLaunch.
   */
  private static final String CMD_ACTIVE_RESPONSE = "ars";
  
  /** Session property key for view ordering */
  private static final String KEY_DISPLAY_ORDER = "session_param/system.displayorder";
  /** Session property key for active views */
  private static final String KEY_DISPLAY_ACTIVE = "session_param/system.displayactive";


  /**
   * Constants for the regions supported by the layout service
   */
  private static final String[] REGIONS =
    {"application", "control", "present", "tool"};
  
  // GUI COMPONENTS
  /**
   * The GUI framework.
   */
  protected ZenvotroJFrame m_frame     = new ZenvotroJFrame();
 
  /**
   * Its top side holds m_smallSplitPane and its bottom side m_applicationPanel; the tool panel
   * sits outside it, north of the content pane.
   */
  protected JSplitPane m_bigSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
  /**
   * Its left side holds m_controlPanel and its right side m_presentationPanel.
   */
  protected JSplitPane m_smallSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
  protected JPanel m_presentationPanel = new JPanel();
  protected JPanel m_controlPanel = new JPanel();
  protected JPanel m_applicationPanel = new JPanel();
  protected JPanel m_toolPanel = new JPanel();

  /**
   * The split pane for scrolling and control view container
   */
  protected JSplitPane m_controlSplitPane = new JSplitPane();
  /**
   * The temporary control pane which holds all the control views to be
   * added to a scroll pane.
   */
  protected JPanel m_controlPaneTemp = new JPanel();
  /**
   * Wraps the control scroll pane with the up button above it and the down button below it.
   */
  protected JPanel m_controlWrapperPane = new JPanel();
  /**
   * "Glass" pane which prevents user interaction.
   */
  protected JPanel m_controlTrap = new JPanel();
  /**
   * The scroll pane to contain all the control views.
   */
  protected JScrollPane m_controlScrollPane = new JScrollPane();
  /**
   * These buttons stand in for the control scroll pane's scroll bars, which init disables;
   * actionPerformed moves the viewport by 40 pixels per click.
   */
  private JButton scrollUpButton = new ScrollButton("upArrow.gif");
  private JButton scrollDownButton = new ScrollButton("downArrow.gif");
  /**
   * Associates each SharedletView with a region by a String key.
   */
  protected Hashtable m_view2region = new Hashtable();
  /**
   * Maps a view placed in "control" or "control_fixed" to the ControlViewContainer built for it;
   * activateControlView, deactivateControlView and removeView read it.
   */
  protected Hashtable m_view2control = new Hashtable();

  /**
   * The one presentation view whose rendering is in presentationHolder, or null while m_blankPanel
   * is shown; onMessage and onRequest report its sharedlet's MIME type to peers.
   */
  private SharedletView activeView = null;

  /**
   * presentationHolder is the viewport child of this scroll pane and holds either m_blankPanel or
   * the active view's rendering.
   */
  private JScrollPane presentationScrollPane = new JScrollPane();
  private JPanel presentationHolder = new JPanel();

  protected JPanel m_blankPanel       = new BlankPanel();
  protected JPanel m_controlFixedPane = new JPanel();
  private JPanel applicationHolder    = new JPanel();
  
  protected JToggleButton m_hideAppButton = new JToggleButton();
  
  protected ImageButton m_dockButton = new ImageButton(this.getClass());
 

  /**
   * Set in init from the toolkit, with 600x400 used if none is returned; it bounds the restored
   * window position and size.
   */
  protected Dimension m_screenSize; 

  /**
   * The listeners who want to be notified of layout service events.
   */
  private Vector layoutListeners = new Vector();
  
  private LayoutWindowListener windowListener;
  /**
   * These four sizes are computed once in init and used by computeViewDimension to test view
   * constraints against the region a view would fill.
   */
  private int panelWidth;
  private int panelHeight;
  private int controlWidth;
  private int fullHeight;
  private SharedletManager sharedletManager;
  private SharedletViewManager viewManager;
  private CapabilitiesManager capabilitiesManager;

  private CommunicationService communicationService;
  private GMS_Stream layoutStream;
  private GMS_StreamPublisher publisher;
  private GMS_StreamSubscriber subscriber;
  private SessionManager sessionManager;
  private PersistentStoreService persistentStore;
  private SharedletRoleInfo roleInfo;
  
  protected boolean m_applicationFrameVisible = false;

  /**
   * Empty constructor.
   */
  public DefaultLayoutService()
  { }

  /**
   * Order matters here: services and the stream come first, then the panels and layoutInOrder
   * placement, then the frame is shown before the dividers are set, and only then are configured
   * views activated and the active sharedlet requested from peers.
   */
  public void init() throws Exception
  {
    try
    {
      UIManager.setLookAndFeel(new MetalLookAndFeel());
      LogManager.log( "LayoutService", "Setting to metal look n' feel");
    }
    catch (Exception e)
    {
      LogManager.err( "LayoutService", "Unable to set metal look n' feel", e);
      e.printStackTrace();
    }
  
    
    // The screen size bounds the saved window position and supplies the default width and height.
    m_screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    if (m_screenSize==null) m_screenSize = new Dimension(600,400);
    
    Context ctx = ContextManager.getInitialContext();
    try
    {
      persistentStore = (PersistentStoreService)ctx.lookup("services/PersistentStoreService");
      LogManager.log("LayoutService", "Got parameters to layout frames");
    }
    catch (NamingException e)
    {
      LogManager.err("LayoutService", "Unable to locate PersistentStoreService", e);
    }
    // Missing values fall back to origin (0,0), full screen width, and screen height minus 40.
    String strX = persistentStore.getParameter(KEY_X);
    String strY = persistentStore.getParameter(KEY_Y);
    String strWidth = persistentStore.getParameter(KEY_WIDTH);
    String strHeight = persistentStore.getParameter(KEY_HEIGHT);
        
    int x0, y0, width, height;
    if (strX != null)
    {
      x0 = Integer.parseInt(strX);
    }
    else
    {
      x0 = 0;
    }
    if (strY != null)
    {
      y0 = Integer.parseInt(strY);
    }
    else
    {
      y0 = 0;
    }
    if (strWidth != null)
    {
      width = Integer.parseInt(strWidth);
    }
    else
    {
      width = m_screenSize.width;
    }
    if (strHeight!= null)
    {
      height = Integer.parseInt(strHeight);
    }
    else
    {
      height = m_screenSize.height-40;
    }
    
    // The x origin is reset to 10 when the window lies wholly off the left edge or starts past the
    // right edge. Example on a 1280-wide screen: x0=-900, width 800 gives -100, so x0 becomes 10;
    // x0=-300, width 800 gives 500 and is kept.
    if (((x0<0) && (x0+width<0)) || (x0>m_screenSize.width)) x0=10;
    // The y origin is reset to 10 when it is negative or below the bottom of the screen.
    if ((y0<0) || (y0>m_screenSize.height)) y0=10;
    
    // A stored size under 200x320 is replaced by one reaching from the origin to the screen's
    // right edge and to 40 pixels above its bottom. Example on 1024x768 with origin (10,10):
    // height 718, width 1014.
    if ((height<320) || (width<200))
    {
      height=m_screenSize.height-y0-40;
      width =m_screenSize.width-x0;
    }   
    // The region sizes that views are placed at: the window, split as the default dividers split it
    controlWidth = 168;
    fullHeight = height;
    // Example: a 1024x728 window gives panelWidth 856 and panelHeight 582, the 0.8 share matching
    // the default big divider.
    panelWidth = width - controlWidth;
    panelHeight = (int)(height * 0.8);
    // Look up other service
    try
    {
      sessionManager = (SessionManager)ctx.lookup("services/SessionManager");
      sharedletManager =
          (SharedletManager)ctx.lookup("services/SharedletManager");
      capabilitiesManager =
          (CapabilitiesManager)ctx.lookup("services/CapabilitiesManager");
      // Registering here makes roleChanged run when this client's layout role changes, which
      // re-lays out every sharedlet.
      capabilitiesManager.addCapabilityListener(this);
      try
      {
        communicationService = (CommunicationService)ctx.lookup("services/CommunicationService");
        // An existing stream of the layout MIME type is reused so that every client publishes and
        // subscribes on the same stream; one is created only if none is found.
        layoutStream = communicationService.findStream(LAYOUT_MIME);
        if (layoutStream == null)
        {
          layoutStream = communicationService.createStream(LAYOUT_MIME);
        }
        publisher = layoutStream.createPublisher();
        subscriber = layoutStream.createSubscriber();
        // Incoming messages on the stream reach onMessage, and requests reach onRequest.
        subscriber.setMessageListener(this);
      }
      catch (GXO_Exception ex)
      {
        LogManager.err("LauncherService", "Unable to initialize stream", ex);
      }
    }
    catch (NamingException e)
    {
      LogManager.err( "LayoutService", "services not found!", e);
    }

    // The view manager must be set before layoutInOrder below, which reads view infos and
    // constraints through it.
    viewManager = sharedletManager.getViewManager();

    // Set layouts of panels & panes
    m_controlPanel.setLayout(new BorderLayout());
    m_controlWrapperPane.setLayout(new BorderLayout());

    scrollUpButton.setToolTipText("Scroll up");
    scrollUpButton.setMargin(new Insets(0,0,0,0));
    scrollUpButton.addActionListener(this);

    scrollDownButton.setToolTipText("Scroll down");
    scrollDownButton.setMargin(new Insets(0,0,0,0));
    scrollDownButton.addActionListener(this);

    VerticalFlowLayout layout = new VerticalFlowLayout();
    layout.setHgap(0);
    layout.setVgap(0);

    // m_controlPaneTemp is the viewport's single child; it grows as control containers are added,
    // and the buttons scroll across it.
    m_controlScrollPane.getViewport().setLayout(layout);
    m_controlScrollPane.getViewport().add(m_controlPaneTemp);

    // With both scroll bars off, the up and down buttons are the only way to scroll the control
    // views.
    m_controlScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    m_controlScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

    m_controlWrapperPane.add(scrollUpButton, BorderLayout.NORTH);
    m_controlWrapperPane.add(scrollDownButton, BorderLayout.SOUTH);
    m_controlScrollPane.setBorder(null);
    m_controlWrapperPane.add(m_controlScrollPane, BorderLayout.CENTER);

    m_controlWrapperPane.setMinimumSize(new Dimension(50, 70));

    m_controlSplitPane.setDividerSize(2);
    m_controlSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    // The top side scrolls the "control" views' containers; the bottom side holds "control_fixed"
    // renderings in a GridBagLayout stacked one per row.
    m_controlSplitPane.add(m_controlWrapperPane, "top");
    m_controlSplitPane.add(m_controlFixedPane, "bottom");

    m_controlPanel.add(m_controlSplitPane, BorderLayout.CENTER);

    m_controlFixedPane.setLayout(new GridBagLayout());

    VerticalFlowLayout layout2 = new VerticalFlowLayout();
    layout2.setHgap(0);
    layout2.setVgap(3);
    // Containers stack vertically with a 3 pixel gap between them.
    m_controlPaneTemp.setLayout(layout2);

    Image icon = null;
    try
    {
      // Any failure to read or build the icon is logged and the frame keeps its default icon.
      byte data[] = StreamUtil.inputStreamToBytes(this.getClass().getResourceAsStream("icon.gif"));
      icon = Toolkit.getDefaultToolkit().createImage(data);
      m_frame.setIconImage(icon);
    }
    catch (Exception e)
    {
      LogManager.err("LayoutService", "Unable to load window icon");
    }
    String orgName = "Zenvotro";
    try
    {
      // An organization name in the session parameters replaces the default title prefix; a
      // missing one is ignored.
      orgName = (String)ctx.lookup("session_param/system.organizationname");
    }
    catch (NamingException ex)
    {
      //do nothing, can't find name
    }
    m_frame.setTitle(orgName + " Collaboration");

    // Set the panel for the application view
    presentationHolder.setDoubleBuffered(true);
    // GridLayout(1,1) makes the single child, blank panel or active rendering, fill the holder.
    presentationHolder.setLayout(new GridLayout(1,1));
    presentationHolder.add( m_blankPanel);

    m_presentationPanel.setLayout(new GridLayout(1, 1));
    m_presentationPanel.add(presentationScrollPane);

    presentationScrollPane.getViewport().add(presentationHolder);
    m_applicationPanel.setLayout(new BorderLayout());
    applicationHolder.setLayout(new BorderLayout());
    m_applicationPanel.add(applicationHolder,BorderLayout.CENTER);

    // Placement needs the region panels and the sizes computed above, and happens before the frame
    // is shown.
    layoutInOrder();

    m_toolPanel.setLayout(new VerticalFlowLayout());

    m_controlPanel.setMinimumSize(new Dimension(168,20));

    m_frame.getContentPane().setLayout(new BorderLayout());
    m_frame.getContentPane().add(m_toolPanel, BorderLayout.NORTH);

    m_smallSplitPane.setDividerSize(3);
    m_smallSplitPane.add(m_controlPanel, "left");
    m_smallSplitPane.add(m_presentationPanel, "right");
    
    m_bigSplitPane.setDividerSize(3);
    m_bigSplitPane.add(m_smallSplitPane, "top");
    m_bigSplitPane.add(m_applicationPanel, "bottom");
    
    m_frame.getContentPane().add(m_bigSplitPane, BorderLayout.CENTER);

    //Load presets (if none present then create)
    String strControlDiv = persistentStore.getParameter(KEY_CONTROL_DIV);
    String strSmallDiv = persistentStore.getParameter(KEY_SMALL_DIV);
    String strBigDiv = persistentStore.getParameter(KEY_BIG_DIV);
    
    m_frame.setLocation(x0,y0);
    m_frame.setSize(width, height);

    // The frame must be realized before the dividers are set: the proportional setDividerLocation
    // and the height check on the big pane both depend on its laid-out size.
    m_frame.setVisible(true);

    int bigDiv, smallDiv, controlDiv;
    try
    {
      // A NumberFormatException from any stored divider skips the rest of this block, so the
      // dividers after it keep their JSplitPane defaults.
      if (strBigDiv == null)
      {
        m_bigSplitPane.setDividerLocation(0.8);
      }
      else
      {
        bigDiv = Integer.parseInt(strBigDiv);
        // A stored big divider must lie at least 40 pixels from either edge of the pane. Example:
        // a pane 700 high accepts 40 to 660; 680 falls back to 80%.
        if (((bigDiv<40) || (bigDiv>m_bigSplitPane.getSize().height-40)))
        {
          m_bigSplitPane.setDividerLocation(0.8);        
        }
        else
        {
          m_bigSplitPane.setDividerLocation(bigDiv);          
        }
      }
      
      if (strSmallDiv == null) 
      {
        // 168 matches controlWidth and the control panel's minimum width.
        smallDiv = 168;
        m_smallSplitPane.setDividerLocation(smallDiv);
      }
      else
      {
        smallDiv = Integer.parseInt(strSmallDiv);
        if (smallDiv<10)
        {
          smallDiv = 168;
          m_smallSplitPane.setDividerLocation(smallDiv);         
        }
        else
        {
          m_smallSplitPane.setDividerLocation(smallDiv);              
        }
      }

      if (strControlDiv == null)
      {
        controlDiv = 225;
        m_controlSplitPane.setDividerLocation(controlDiv);
      }
      else
      {
        controlDiv = Integer.parseInt(strControlDiv);
        // A stored control divider under 80 is raised to 80 rather than replaced by the default
        // 225.
        if (controlDiv<80)
        {
          controlDiv=80;
        }
        m_controlSplitPane.setDividerLocation(controlDiv);
      }
    }
    catch (NumberFormatException e)
    {
      LogManager.warn("LayoutService","Unable to parse integer. Properties file must be currupted");
    }

    // Views listed in the session's display-active parameter are activated only after placement,
    // since activation dispatches on the region recorded when each view was placed.
    activateDisplayActive();

    // Sent after the stream and subscriber are set up, so a master's answer reaches onMessage.
    requestActiveSharedlet();

    windowListener = new LayoutWindowListener(this);
  }


  public void addLayoutListener(LayoutServiceListener l)
  {
    // Listeners are kept in registration order, and fireEventAllWindowsClosed notifies them in
    // that order.
    layoutListeners.addElement(l);
  }

  public void removeLayoutListener(LayoutServiceListener l)
  {
    layoutListeners.removeElement(l);
  }
  
  /**
   * Saves the frame bounds and the three divider positions under the keys init reads, then
   * deactivates every view recorded in m_view2region.
   */
  public void shutdown()
  {
    if (m_frame != null)
    {
      m_frame.setVisible(false);
      m_frame.dispose();
    }
    Rectangle r = m_frame.getBounds();
    LogManager.log("LayoutService", "Saving framework bounds: " + r);
    persistentStore.setParameter(KEY_WIDTH, Integer.toString(r.width));
    persistentStore.setParameter(KEY_HEIGHT, Integer.toString(r.height));
    persistentStore.setParameter(KEY_X, Integer.toString(r.x));
    persistentStore.setParameter(KEY_Y, Integer.toString(r.y));

    int controlDiv = m_controlSplitPane.getDividerLocation();
    int smallDiv = m_smallSplitPane.getDividerLocation();
    int bigDiv = m_bigSplitPane.getDividerLocation();

    persistentStore.setParameter(KEY_CONTROL_DIV, Integer.toString(controlDiv));
    persistentStore.setParameter(KEY_SMALL_DIV, Integer.toString(smallDiv));
    persistentStore.setParameter(KEY_BIG_DIV, Integer.toString(bigDiv));


    Enumeration keysEnum = m_view2region.keys();
    while (keysEnum.hasMoreElements())
    {
      SharedletView view = (SharedletView)keysEnum.nextElement();
      view.deactivate();
    }
  }

  /**
   * Activates every view of the sharedlet with no view excluded and with local origin.
   */
  public void activateViews(String mimeType)
  {
    activateViews(mimeType, null);
  }

  public void deactivateViews(String mime)
  {
    deactivateViews(mime, null);
  }

  /**
   * Dispatches on the region recorded at placement. An unrecorded view only logs a warning, and
   * the "control_fixed" and "free" regions match no case, so nothing happens for them.
   */
  public void activateView(SharedletView view, int origin)
  {
    String region = (String)m_view2region.get(view);
    if (region == null)
    {
      // Not tracked by layout service??
      LogManager.warn("LayoutService", "Found view " + view
                      + " without region");
    }
    else if (region.equals("application"))
    {
      activateApplicationView(view);
    }
    else if (region.equals("control"))
    {
      activateControlView(view);
    }
    else if (region.equals("present"))
    {
      activatePresentationView(view,origin);
    }
    else if (region.equals("tool"))
    {
      activateToolView(view);
    }
  }

  /**
   * Local origin lets a master broadcast a newly activated presentation view to its peers.
   */
  public void activateView(SharedletView view)
  {
    activateView(view, ORIGIN_LOCAL);
  }

  /**
   * Mirrors activateView, except that an unrecorded view is ignored without logging.
   */
  public void deactivateView(SharedletView view)
  {
    String region = (String)m_view2region.get(view);
    if (region == null)
    {
      // Not tracked by layout service
      return;
    }
    if (region.equals("application"))
    {
      deactivateApplicationView(view);
    }
    else if (region.equals("control"))
    {
      deactivateControlView(view);
    }
    else if (region.equals("present"))
    {
      deactivatePresentationView(view);
    }
    else if (region.equals("tool"))
    {
      deactivateToolView(view);
    }
  }

  /**
   * Returns an array containing the constants which represent the various
   * regions supported.
   * @return an array of String which contains the following: "application"
   *         "control", "present", "tool".
   */
  public String[] getSupportedRegions()
  { return REGIONS; }

  /**
   * Returns size of a region.
   * @param region The name of desired region.
   * @return a Dimension containing width and height of region.
   *         <code>null</code> will be returned if <code>region</code> name
   *         is invalid or unsupported by layout service.
   */
  public Dimension getRegionDimension(String region)
  {
    // The region name must be non-null; the size is the panel's current size, so it reflects the
    // window only after layout.
    if (region.equals("control"))
    { return m_controlPanel.getSize(); }
    else if (region.equals("application"))
    { return m_applicationPanel.getSize(); }
    else if (region.equals("present"))
    { return m_presentationPanel.getSize(); }
    else if (region.equals("tool"))
    { return m_toolPanel.getSize(); }
    return null;
  }

  /**
   * Returns position of a region.
   * @param region The name of desired region.
   * @return A Point containing X and Y coordinates of region.
   *         <code>null</code> will be returned if <code>region</code> name
   *         is invalid or unsupported by layout service.
   */
  public Point getRegionPosition(String region)
  {
    // The location is relative to the panel's parent container.
    if (region.equals("control"))
    { return m_controlPanel.getLocation(); }
    else if (region.equals("application"))
    { return m_applicationPanel.getLocation(); }
    else if (region.equals("present"))
    { return m_presentationPanel.getLocation(); }
    else if (region.equals("tool"))
    { return m_toolPanel.getLocation(); }
    return null;
  }

  // GMS listener interface
  public void onMessage(GMS_Message msg)
  {
    // A message lacking either the command property or text is dropped before any command is
    // examined.
    String command=null, content=null;
    try
    {
      command = (String)(msg.getProperty(PROPERTY_COMMAND));
      content = ((GMS_TextMessage)msg).getText();
    }
    catch (GXO_Exception ex)
    {
      LogManager.err( "LayoutService", "Unable to get the command or content of the message I just received");
      return;
    }
    if ((command==null) || (content==null))
      return;

    // Only a client whose layout role is master, compared case-insensitively, answers. It
    // addresses the reply to the asking user, whose ID came as the message text, through a user
    // destination selector.
    if (command.equals(CMD_GET_ACTIVE))
    {
      LogManager.log( "LayoutService", "Some new-joined guy: ["+content+"] asks for current active sharedlet");
      try
      {
        String role = capabilitiesManager.getRole(LAYOUT_MIME);
        if (role.toLowerCase().equals(ROLE_MASTER))
        {
          GMS_UserDestinationSelector selector = (GMS_UserDestinationSelector)publisher.createDestinationSelector("GMS_UserDestinationSelector");
          selector.setUserID(content);
          GMS_Destination destination = layoutStream.findDestination(selector);
          GMS_TextMessage	msgReply = (GMS_TextMessage)publisher.createMessage((short) 0, (short) 1);
          // With no active view the reply has empty text and no command property, and onMessage
          // here drops such a message at its null check.
          if (activeView != null)
          {
            Sharedlet sharedlet = sharedletManager.getViewManager().getSharedlet(activeView);
            SharedletInfo info = sharedletManager.getInfo(sharedlet);
            msgReply.setProperty(PROPERTY_COMMAND, CMD_ACTIVE_RESPONSE);
            msgReply.setText(info.getMIMEType());
          }
          else
          {
            msgReply.setText("");
          }
          publisher.sendMessage(msgReply, destination);
          LogManager.log( "LayoutService", "Send message to "+content+" to tell that "+activeView+" is now the active sharedlet");
        }
      }
      catch (GXO_Exception ex)
      {
        LogManager.err( "LayoutService", "Unable to send message with active sharedlet", ex);
      }
    }
    else if (command.equals(CMD_ACTIVE_RESPONSE))
    {
      // Activates the named sharedlet's views unless it is already the active one. ORIGIN_REMOTE
      // stops activatePresentationView from broadcasting again, so a master receiving this does
      // not relaunch it on its peers.
      if (activeView != null)
      {
        Sharedlet sharedlet = sharedletManager.getViewManager().getSharedlet(activeView);
        SharedletInfo info = sharedletManager.getInfo(sharedlet);
        if (!content.equals(info.getMIMEType()))
        {
          this.activateViews(content,null,ORIGIN_REMOTE);
          LogManager.log( "LayoutService", info.getMIMEType() +" was active, now activate "+content + " by remote master");
        }
        else
        {
          LogManager.log( "LayoutService", content+" is already active, will not activate it");
        }
      }
      else
      {
        this.activateViews(content,null,ORIGIN_REMOTE);
        LogManager.log( "LayoutService", "No presentationView was activated, now received & Exec'ed remote launch cmd for "+content);
      }
      
    }
    else
    {
      LogManager.warn( "LayoutService", "Got a message with unknown command: "+command);
    }
  }

  /**
   * The request form of the query: a master replies directly with the active sharedlet's MIME
   * type, or empty text when none is active; a non-master sends no reply.
   */
  public void onRequest(GMS_Message msg, GMS_MessageReplyer replyer)
  {
    try
    {
      String role = capabilitiesManager.getRole(LAYOUT_MIME);
      if (role.toLowerCase().equals(ROLE_MASTER))
      {
        GMS_TextMessage	msgReply = (GMS_TextMessage)publisher.createMessage((short) 0, (short) 1);
        if (activeView != null)
        {
          Sharedlet sharedlet = sharedletManager.getViewManager().getSharedlet(activeView);
          SharedletInfo info = sharedletManager.getInfo(sharedlet);
          msgReply.setText(info.getMIMEType());
        }
        else
        {
          msgReply.setText("");
        }

        replyer.reply(msg, msgReply);
      }
    }
    catch (GXO_Exception ex)
    {
      LogManager.err( "LayoutService", "Unable to reply with active sharedlet", ex);
    }
  }

  /**
   * Suspend and resume leave the layout unchanged.
   */
  public void suspend()
  { }
  public void resume()
  { }

  // Button implementation
  public void actionPerformed(ActionEvent e)
  {
    // Scrolling up moves 40 pixels and stops at the top. Example: at y=25 the new position is 0.
    if (e.getSource() == scrollUpButton)
    {
      int incr = 40;

      Point viewPosition = m_controlScrollPane.getViewport().getViewPosition();

      int newY = 0;
      if (((viewPosition.y - incr) < 0))
      {
        newY = 0;
      }
      else
      {
        newY = viewPosition.y - incr;
      }

      m_controlScrollPane.getViewport().setViewPosition(new Point(viewPosition.x, newY));
    }
    else
    if (e.getSource() == scrollDownButton)
    {
      int incr = 40;

      Point viewPosition = m_controlScrollPane.getViewport().getViewPosition();
      Dimension dim = m_controlScrollPane.getViewport().getSize();
      Dimension tempDim = m_controlPaneTemp.getSize();

      // When the control views fit in the viewport there is nothing to scroll.
      if (tempDim.height < dim.height)
        return;

      int newY = 0;
      // Scrolling down is clamped so that the content's bottom meets the viewport's bottom.
      // Example: viewport 300, content 500: from y=150 it moves to 190, and from y=190 it stops at
      // 200.
      if (((viewPosition.y + dim.height + incr) > tempDim.height))
      {
        newY = tempDim.height - dim.height;
      }
      else
      {
        newY = viewPosition.y + incr;
      }

      m_controlScrollPane.getViewport().setViewPosition(new Point(viewPosition.x, newY));
    }
  }//actionPerformed()

  // CAPABILITY IMPLEMENTATIONS

  /**
   * Method from CapabilityListener.
   */
  public void remoteCapabilityChanged(String mimeType,
                                      boolean enabled,
                                      UserID uid)
  {

  }

  /**
   * Method from CapabilityListener.
   */
  public void capabilityChanged(String mimeType,
                                boolean enabled)
 {
  }
 
  /**
   * Method from CapabilityListener.
   */
  public void modeChanged(short mode)
  {
  }
  /**
   * Method from CapabilityListener.
   */
  public String getSharedletMIME()
  {
    return LAYOUT_MIME;
  }
  /**
   * Role of the current layout service has changed.  Role string is
   * expected to be in sync with the static role string constants declared
   * in this class.
   */
  public void roleChanged(String roleName)
  {
    // build a default layout
    Enumeration infos = sharedletManager.getSharedletInfos().elements();
    while (infos.hasMoreElements())
    {
      SharedletInfo info = (SharedletInfo)infos.nextElement();
      layoutSharedlet(info);
    }
  }

  //IMPLEMENTATIONS
  protected void deactivateViews(String mime, SharedletView except)
  {
    // The views are fetched by the MIME type stored in the info, and the excluded view is matched
    // by identity.
    SharedletInfo sletInfo = sharedletManager.getInfo(mime);

    if( sletInfo == null)
    {
      LogManager.err( "LayoutService", "Sharedlet of type '"+mime+"' not found.  Deactivate views aborted.");
      return;
    }

    Enumeration views = viewManager.getViews(sletInfo.getMIMEType()).elements();
    SharedletView view;

    while (views.hasMoreElements())
    {
      view = (SharedletView)views.nextElement();
      if (view != except)
      {
        LogManager.log(9,
            "LayoutService", "  deactivate: " + view);
        deactivateView(view);
      }
      else
      {
        LogManager.log(9,
            "LayoutService", "  skipping deactivate: " + view);
      }
    }
  }

  /**
   * Activates every view of the sharedlet except the given one, passing the origin through to each
   * activateView call.
   */
  protected void activateViews(String mime, SharedletView except, int origin)
  {
    SharedletInfo sletInfo = sharedletManager.getInfo(mime);

    if( sletInfo == null)
    {
      LogManager.err( "LayoutService", "Sharedlet of type '"+mime+"' not found.  Activate views aborted.");
      return;
    }

    Enumeration views = viewManager.getViews(sletInfo.getMIMEType()).elements();
    SharedletView view;

    while (views.hasMoreElements())
    {
      view = (SharedletView)views.nextElement();
      if (view != except)
      {
        activateView(view, origin);
      }
    }
  }

  protected void activateViews(String mime, SharedletView except)
  { activateViews(mime, except, ORIGIN_LOCAL); }

  protected void fireEventAllWindowsClosed(LayoutServiceEvent e)
  {
    // Each listener receives the same event object.
    Enumeration listeners = layoutListeners.elements();
    while (listeners.hasMoreElements())
    {
      LayoutServiceListener l = (LayoutServiceListener)listeners.nextElement();
      l.allWindowsClosed(e);
    }
  }

  /**
   * Application views need no activation step; their renderings stay in the application holder
   * from placement onward.
   */
  protected void activateApplicationView(SharedletView view)
  {
  }
  
  protected void deactivateApplicationView(SharedletView view)
  {
  }
  
  /**
   * Tool views are also activated when placed, so this covers one that was deactivated since;
   * deactivateToolView leaves the rendering shown.
   */
  protected void activateToolView(SharedletView view)
  {
    view.activate();
  }
  
  protected void deactivateToolView(SharedletView view)
  {
  }

  protected void activateControlView(SharedletView view)
  {
    // Only views placed in a control region have a container, a view that failed placement has
    // none; the view is expanded only if it is currently shrunk.
    ControlViewContainer container = (ControlViewContainer)m_view2control.get(view);
    if (container != null && container.isShrunk())
    {
      container.expandViewNoClick();
    }
  }

  protected void deactivateControlView(SharedletView view)
  {
    ControlViewContainer container = (ControlViewContainer)m_view2control.get(view);
    // The view is shrunk only if it has a container and is currently expanded, so repeated
    // deactivation is harmless.
    if (container != null && !container.isShrunk())
    {
      container.shrinkView();
    }
  }

  /**
   * Only the currently active view is torn down; any other view is ignored. The blank panel goes
   * back in before the view is deactivated.
   */
  protected void deactivatePresentationView(SharedletView view)
  {
    if (view == null)
    { return; }
    if (activeView == view)
    {
      activeView = null;
      presentationHolder.removeAll();
      presentationHolder.add( m_blankPanel);
      m_presentationPanel.validate();
      m_presentationPanel.repaint();
      view.deactivate();
    }
  }
  
  /**
   * Does nothing if the view is already active. Otherwise it deactivates every view of the
   * previous active view's sharedlet, which clears activeView and restores the blank panel. It
   * then records the new view, broadcasts it when the activation is local and this client is
   * master, and shows its Java rendering.
   */
  protected void activatePresentationView(SharedletView view,int origin)
  {
    if (activeView != view)
    {
      if (activeView != null)
      {
        // deactivate the old view
        Sharedlet sharedlet = viewManager.getSharedlet(activeView);
        SharedletInfo info = sharedletManager.getInfo(sharedlet);
        deactivateViews(info.getMIMEType());
        LogManager.log("LayoutService", "Deactivating " + info.getMIMEType());
      }

      // activeView must be set before the broadcast below, which reads the sharedlet's MIME type
      // from it.
      activeView = view;

      if (origin == ORIGIN_LOCAL)
      {
        LogManager.log("LayoutService", "###### presentation view activated by itself");
        String role = capabilitiesManager.getRole(LAYOUT_MIME);
        if (role.toLowerCase().equals(ROLE_MASTER))
        {
          LogManager.log("LayoutService", "######  I am the master, I will activate others' presentation views");
          Sharedlet sharedlet = viewManager.getSharedlet(activeView);
          String mimeType = sharedletManager.getInfo(sharedlet).getMIMEType();
          broadcastLaunch(mimeType);
        }
      }
      else
      {
        LogManager.log("LayoutService", "###### presenation view activated by remote master,I will not try to propagate this even if I am also master");
      }
      // The Java rendering replaces whatever the holder showed, so exactly one presentation
      // rendering is visible.
      SharedletViewRenderer javaRenderer = view.getRenderer( "application/java");
      if( javaRenderer!=null)
      {
        Component rendering = (Component) javaRenderer.getRendering();
        presentationHolder.removeAll();
        presentationHolder.add( rendering);
        presentationHolder.revalidate();
        presentationHolder.repaint();
      }
      else
      {
        try
        {
          NativeRenderer nativeRenderer = (NativeRenderer)view.getRenderer( "application/native");
        }
        catch( Exception ex)
        {
          LogManager.err( "LayoutService", "Unable to set native renderer", ex);
        }
      }
      LogManager.log(9,
          "LayoutService", "Activating presentation view " + view);
      // The view is activated after its rendering is in place.
      activeView.activate();
    }
  }

  protected void activatePresentationView(SharedletView view)
  {
    activatePresentationView(view, ORIGIN_LOCAL);
  }
  
  /**
   * Broadcasts this user's ID so that a master can address its reply to this client only.
   */
  private void requestActiveSharedlet()
  {
    try
    {
      GMS_TextMessage	msg = (GMS_TextMessage)publisher.createMessage((short) 0, (short) 1);
      msg.setProperty(PROPERTY_COMMAND, CMD_GET_ACTIVE);
      msg.setText(sessionManager.getMyUser().getUserID().toString());
      publisher.broadcast(msg);
    }
    catch (GXO_Exception ex)
    {
      LogManager.err( "LayoutService", "Unable to send message to get active sharedlet.", ex);
    }
  }


  /**
   * Sends the active-response command to all subscribers, so every peer's onMessage activates the
   * given sharedlet.
   */
  private void broadcastLaunch(String mimeType)
  {
    try
    {
      GMS_TextMessage	msg = (GMS_TextMessage)publisher.createMessage((short) 2, (short) 1);
      msg.setProperty(PROPERTY_COMMAND, CMD_ACTIVE_RESPONSE);
      msg.setText(mimeType);
      publisher.broadcast(msg);
      LogManager.log( "LayoutService", "Send launch command for "+mimeType);
    }
    catch (GXO_Exception ex)
    {
      LogManager.err( "LayoutService", "Unable to send launch command for sharedlet "+mimeType, ex);
    }
  }

  /**
   * Activate views for all sharedlets that should be active.
   */
  private void activateDisplayActive()
  {
    String[] mimeFrags=null;
    Context ctx = ContextManager.getInitialContext();
    try
    {
      String orderParam = (String)ctx.lookup(KEY_DISPLAY_ACTIVE);
      mimeFrags = StringUtil.splitString(orderParam, ',');
    }
    catch (NamingException e)
    {
      LogManager.log( "LayoutService", "No display order specifiede");
    }

    for (int i=0 ; (mimeFrags!=null) && (i<mimeFrags.length) ; i++)
    {
      if (mimeFrags[i].startsWith("application/"))
      {
        activateViews(mimeFrags[i]);
      }
      else
      {
        activateViews("application/"+mimeFrags[i]);
      }
    }
  }

  // Place sharedlets based on session property
  private void layoutInOrder()
  {
    SharedletInfo sharedletInfo;

    // This empty array is replaced below, once the sizes are known.
    SharedletInfo[] sharedletOrder=new SharedletInfo[0];
    String[] mimeFrags=null;
    Context ctx = ContextManager.getInitialContext();
    try
    {
      String orderParam = (String)ctx.lookup(KEY_DISPLAY_ORDER);
      // This assignment precedes the display active lookup, so the order applies without it; with
      // no display order every sharedlet is placed in manager order.
      mimeFrags = StringUtil.splitString(orderParam, ',');
      String activateParam = (String)ctx.lookup(KEY_DISPLAY_ACTIVE);
      StringUtil.splitString(activateParam, ',');
    }
    catch (NamingException e)
    {
      LogManager.log( "LayoutService", "No display order specified");
    }
    if (mimeFrags == null)
    {
      mimeFrags = new String[0];
    }

    Vector sharedletInfos = sharedletManager.getSharedletInfos();
    // limit the maximum index to the max length possibly required
    sharedletOrder = new SharedletInfo[sharedletInfos.size()+mimeFrags.length];

    // first, place ordered sharedlets into the ordered array based
    // on the view order frag.
    int nextIndex = mimeFrags.length;
    boolean found;
    Enumeration sletEnum = sharedletInfos.elements();
    while (sletEnum.hasMoreElements())
    {
      sharedletInfo = (SharedletInfo)sletEnum.nextElement();
      found = false;
      // Fragments match by suffix, so a fragment such as "x-chat" matches "application/x-chat". A
      // sharedlet matching fragment i takes slot i if it is free; if two match the same fragment,
      // the later one goes on to the next matching fragment or to the end.
      for (int i=0 ; i<mimeFrags.length ; i++)
      {
        if (sharedletOrder[i] == null && sharedletInfo.getMIMEType().endsWith(mimeFrags[i]))
        {
          sharedletOrder[i] = sharedletInfo;
          found = true;
          break;
        }
      }

      // append to the end of the array
      if (!found)
      {
        sharedletOrder[nextIndex++] = sharedletInfo;
      }
    }

    // then do the placement on all collected sharedlets
    for (int i=0 ; i<nextIndex ; i++)
    {
      if (sharedletOrder[i] != null)
      {
        layoutSharedlet(sharedletOrder[i]);
      }
    }
  }

  /**
   * Computes view dimensions based on the view's region and constraints.
   * Returns <code>null</code> if the region size is outside the constraint limits.
   */
  private Dimension computeViewDimension(JavaViewConstraints constraints)
  {
    Dimension minDim = constraints.getMinimumSize();
    Dimension prefDim = constraints.getPreferredSize();
    Dimension maxDim = constraints.getMaximumSize();
    Dimension viewDim = new Dimension();

    String pref = constraints.getProperty("region");
    if (pref.equals("application"))
    {
      viewDim.setSize(panelWidth, fullHeight - 50);
    }
    else if (pref.equals("control"))
    {
      viewDim.setSize(controlWidth, panelHeight);
    }
    else if (pref.equals("free"))
    {
      // ??? how do we deal with free form views that larger than maximum???
    }
    else if (pref.equals("present"))
    {
      viewDim.setSize(panelWidth, panelHeight);
    }


    // check if view is within range
    if (minDim != null)
    {
      if (minDim.width > viewDim.width)
      {
        return null;
      }
      if (minDim.height > viewDim.height)
      {
        return null;
      }
    }

    if (maxDim != null)
    {
      if (maxDim.width < viewDim.width)
      {
        return null;
      }
      if (maxDim.height < viewDim.height)
      {
        return null;
      }
    }

    // Once the region size lies within the limits, the preferred size replaces it entirely.
    if (prefDim != null)
    {
      viewDim.width = prefDim.width;
      viewDim.height = prefDim.height;
    }
    return viewDim;
  }

  /**
   * Records the region before checking the renderer, so a view that fails placement still counts
   * as laid out: layoutSharedlet will not place it again, and activateView still dispatches on it.
   * A successfully placed view's rendering then goes to its region's panel.
   */
  private void placeView(SharedletView view, String mimeType)
  {
    SharedletViewInfo viewInfo = viewManager.getViewInfo(view);
    SharedletViewRenderer renderer = view.getRenderer("application/java");
    JavaViewConstraints constraints =
        (JavaViewConstraints)viewInfo.getConstraints("application/java");

    Dimension viewDim = computeViewDimension(constraints);

    String region = constraints.getProperty("region");
    m_view2region.put(view, region);

    if (renderer == null)
    {
      LogManager.log("LayoutService", "Renderer for " + viewInfo.getID()
          + " does not exist...skipping placement");
      return;
    }

    Component rendering = (Component)renderer.getRendering();
    if (rendering == null)
    {
      LogManager.err("LayoutService", "Java rendering for " + viewInfo.getID()
                     + " does not exist.");
      return;
    }

    if (viewDim == null)
    {
      LogManager.err("LayoutService", "View parameteres exceed limits for "
                     + viewInfo.getID());
      return;
    }

    rendering.setSize(viewDim);

    if (region.equals("tool"))
    {
      m_toolPanel.add(rendering);
      m_toolPanel.validate();
      m_toolPanel.repaint();

      // Tool views are activated as soon as they are placed.
      view.activate();
      m_frame.validate();
    }
    else if (region.equals("control_fixed"))
    {
      // For "control_fixed" the pane receives the rendering itself, one per grid row; the
      // container is built only for m_view2control.
      ControlViewContainer container = new ControlViewContainer(this,
         viewInfo.getID(), mimeType, view, rendering, controlWidth);

      GridBagConstraints gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.BOTH;
      gbc.weightx = 1.0f;
      gbc.weighty = 1.0f;

      int pos = m_controlFixedPane.getComponentCount();
      // A rendering whose minimum and maximum sizes are equal gets no vertical weight, so extra
      // height goes to the other rows.
      if (rendering.getMinimumSize().equals(rendering.getMaximumSize()))
      {
        gbc.weighty = 0.0f;
      }

      gbc.gridy = pos;
      m_controlFixedPane.add(rendering, gbc);
      m_controlFixedPane.validate();

      view.activate();
      m_view2control.put(view, container);
      LogManager.log("LayoutService", "Added control view " + viewInfo.getID());
    }
    else if (region.equals("control"))
    {
      ControlViewContainer container = new ControlViewContainer(this,
         viewInfo.getID(), mimeType, view, rendering, controlWidth);
      // For "control" the container, not the rendering, is appended to the scrolling pane.
      m_controlPaneTemp.add(container, m_controlPaneTemp.getComponentCount());
      m_controlPaneTemp.validate();
      m_view2control.put(view, container);
      LogManager.log("LayoutService", "Added control view " + viewInfo.getID());
    }
    else if (region.equals("application"))
    {
      applicationHolder.add(rendering,BorderLayout.CENTER);
      applicationHolder.validate();
      LogManager.log("LayoutService", "Added application view " + viewInfo.getID());
    }
    else if (region.equals("free"))
    {
      LogManager.log("LayoutService", "Added free form view " + viewInfo.getID());
    }
    else if (region.equals("present"))
    {
      // Presentation renderings are not added here; activatePresentationView puts one into the
      // holder when that view becomes active.
      LogManager.log("LayoutService", "Added presentation view " + viewInfo.getID());
    }
  }

  /**
   * Removes a view without considering layout conflicts.
   */
  private void removeView(SharedletView view)
  {
    SharedletViewRenderer renderer = view.getRenderer("application/java");
    Component rendering = (renderer == null) ? null : (Component)renderer.getRendering();

    SharedletViewInfo viewInfo = viewManager.getViewInfo(view);
    JavaViewConstraints constraints = (JavaViewConstraints)viewInfo.getConstraints("application/java");
    String region = (String)m_view2region.get(view);

    if (region == null)
    { return; }

    // A view without a Java rendering was tracked but never added to a region.
    if (rendering == null)
    { }
    else if (region.equals("tool"))
    {
      m_toolPanel.remove(rendering);
      m_toolPanel.validate();
      m_toolPanel.repaint();
      m_frame.validate();
    }
    else if (region.equals("application"))
    {
      applicationHolder.remove(rendering);
      applicationHolder.validate();
      applicationHolder.repaint();
    }
    else if (region.equals("control"))
    {
      // The pane holds the view's container; a view that failed placement has none.
      Component container = (Component)m_view2control.remove(view);
      if (container != null)
      {
        m_controlPaneTemp.remove(container);
      }
      m_controlPaneTemp.validate();
      m_controlPaneTemp.repaint();
    }
    else if (region.equals("control_fixed"))
    {
      // The fixed pane holds the rendering itself, so the rendering is what gets removed.
      m_view2control.remove(view);
      m_controlFixedPane.remove(rendering);
      m_controlFixedPane.validate();
      m_controlFixedPane.repaint();
    }
    else if (region.equals("free"))
    {
    }
    else if (region.equals("present"))
    {
      presentationHolder.remove(rendering);
      presentationHolder.validate();
      presentationHolder.repaint();
    }

    view.deactivate();
    m_view2region.remove(view);
  }

  /**
   * Returns the role info whose ID exactly equals the role name from the capabilities manager, or
   * null with an error logged when none matches.
   */
  private SharedletRoleInfo findRoleInfo(SharedletInfo sletInfo)
  {
    // grab our role
    String roleName = capabilitiesManager.getRole(sletInfo.getMIMEType());
    // search for the role info for this role name
    Enumeration roleInfos = sletInfo.getRoleInfos().elements();
    SharedletRoleInfo tmpNfo;
    SharedletRoleInfo ourInfo = null;
    while (roleInfos.hasMoreElements())
    {
      tmpNfo = (SharedletRoleInfo)roleInfos.nextElement();
      if (tmpNfo.getID().equals(roleName))
      {
        ourInfo = tmpNfo;
        break;
      }
    }
    if (ourInfo == null)
    {
      LogManager.err("LayoutService", "Unable to find a matching role in sharedlet "
         + sletInfo.getMIMEType() + " for role name " + roleName);
    }
    return ourInfo;
  }

  /**
   * Shows the views the current role allows: each disallowed view already placed is removed, and
   * each allowed view not yet placed is placed. Views already placed are skipped, so repeated
   * calls from roleChanged leave them alone.
   */
  private void layoutSharedlet(SharedletInfo sletInfo)
  {
    long time = System.currentTimeMillis();
    Vector sharedletViewInfos = sletInfo.getViewInfos();
    Enumeration viewInfos = sharedletViewInfos.elements();

    SharedletView view;
    SharedletViewInfo viewInfo;

    // A null list means no role matched, and every view is allowed.
    Vector viewList = null; // default to display all views
    SharedletRoleInfo roleInfo = findRoleInfo(sletInfo);
    if (roleInfo == null)
    {
      LogManager.err("LayoutService",
          "No roles matched so allowing all views");
    }
    else
    {
      viewList = roleInfo.getRoleViews();
    }

    while (viewInfos.hasMoreElements())
    {
      viewInfo = (SharedletViewInfo)viewInfos.nextElement();
      view = viewManager.getView(viewInfo);
      if (view == null)
      {
        LogManager.err("LayoutService", "View of " + viewInfo.getID()
           + " not found even though there exist a view info with the same name");
        // This return stops the whole sharedlet, so view infos after the missing one are neither
        // placed nor removed.
        return;
      }
      // remove unauthorized view
      if ((viewList != null) && !viewList.contains(viewInfo.getID()))
      {
        LogManager.log("LayoutService", "view " + viewInfo.getID()
           + " is not allowed for sharedlet " + sletInfo.getMIMEType()
           + " in a role of " + roleInfo.getID());
        if (m_view2region.get(view)!=null)
        {
          LogManager.log("LayoutService", "Taking away view " + viewInfo.getID());
          removeView(view);
        }
        continue;
      }
      if (m_view2region.get(view)==null)
      {
        placeView(view, sletInfo.getMIMEType());
      }
    }
    time = System.currentTimeMillis() - time;
    LogManager.log(10, "LayoutService",
       "---- " + (time/1000.0) + " sec. to render views for "
       + sletInfo.getMIMEType());
  }

  /**
   * Removes all the views for the given sharedlet info.
   */
  private void removeSharedletViews(SharedletInfo sletInfo)
  {
    // Each view info's view goes through removeView, which deactivates it and forgets its region.
    Enumeration infos = sletInfo.getViewInfos().elements();

    SharedletViewInfo viewInfo;

    while (infos.hasMoreElements())
    {
      viewInfo = (SharedletViewInfo)infos.nextElement();
      removeView(viewManager.getView(viewInfo));
    }
  }
}
