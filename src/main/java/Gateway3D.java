/*
 * Runs a background thread that connects to the blaxxun3d applet on the page, then to its world,
 * and then every 300 ms turns the AvatarManager's queued (action, id) pairs into scene changes
 * inside a beginUpdate/endUpdate bracket. Avatar geometry is loaded one URL at a time with
 * createX3DFromURL. Each result arrives in onEvent, is cached by URL in nodesByUrl and is given to
 * every waiting avatar with the same URL. In walk mode the root's children are rewritten after
 * each structural change. Remote shared events are encoded and decoded as carriage-return
 * separated strings.
 */
import blaxxun.blaxxun3d;

import java.awt.Event;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import x3d.Browser;
import x3d.EventObserver;
import x3d.Field;
import x3d.Node;

class Gateway3D implements EventObserver, Runnable {
     protected AvatarManager avatarManager;
     protected Browser browser;
     protected blaxxun3d blaxxunBrowser;
     private Node rootNode;
     private Field childrenField;

     private Thread thread;
     private AbstractNavigation navigation;
     /**
      * Only avatars registered through registerAvatar or attachAvatarNode; the request methods
      * ignore ids that are not in it.
      */
     protected Hashtable avatarsById = new Hashtable();
     /**
      * A flat list of pairs: an Integer action code followed by an Integer avatar id. It is
      * guarded by its own lock.
      */
     protected Vector pendingActions = new Vector();
     /**
      * Avatars whose URL load waits for the single loading slot; the entry at the front is also
      * the next currentAvatar.
      */
     private Vector waitingAvatars = new Vector();
     /**
      * Nodes already loaded, keyed by avatar URL, so that each URL is fetched only once.
      */
     private Hashtable nodesByUrl = new Hashtable();
     protected Hashtable keyframeCache = new Hashtable();
     /**
      * currentAvatar is the avatar whose URL is loading or due to load; loading is set while its
      * request is out and cleared by updateCurrent.
      */
     private Avatar3D currentAvatar;
     private boolean loading = false;
     private BrowserBinding processor;
     private Avatar3D myAvatar;
     private boolean connected = false;
     /**
      * Gates queue processing: in walk mode it is set when the default avatar node arrives, in
      * examine mode when examine navigation is built or on event 0.
      */
     private boolean ready = false;
     private boolean worldLoaded = false;
     /**
      * One counter for both connectBrowser and initWorld, never reset, so their 1000-attempt limit
      * is shared.
      */
     private int attempts;
     private Node defaultAvatarNode;
     /**
      * Holds the one empty Group built in createScene; pushNodes writes it into the root children
      * before the avatar nodes.
      */
     protected Node[] emptyNodes = new Node[1];
     /**
      * Template Transform given to every avatar's initAvatar; it is built by createScene, which
      * runs only in walk mode.
      */
     private Node groupNode;
     private static final int ACTION_ADD = 0;
     private static final int ACTION_REMOVE = 1;
     private static final int ACTION_REFRESH = 2;
     private static final int ACTION_SHOW = 3;
     private static final int ACTION_HIDE = 4;
     private static final int ACTION_LOAD = 5;
     /**
      * Key passed as user data for the default avatar load; onEvent tells that result apart from
      * avatar ids with equals.
      */
     private static final String DEFAULT_AVATAR_KEY = new String("DEFAULT AVATAR");

     public Gateway3D(AvatarManager avatarManager)  {
          this.avatarManager = avatarManager;
          // The thread starts at once and keeps trying to find the browser applet until it is
          // found.
          start();
     }

     public void start() {
          // Starts a thread only when none is running; after stop, the new thread begins again
          // from connecting the browser, since stop sets browser to null.
          if (this.thread == null) {
               this.thread = new Thread(this, "3DGateway");
               this.thread.start();
          }
     }

     public void run() {
          String rawUrl;
          String url;
          try {
               // stop sets thread to null, which ends this loop after the current pass.
               while (this.thread != null) {
                    if (this.browser == null) {
                         this.connectBrowser();
                    } else if (!this.connected) {
                         this.connected = this.initWorld();
                    } else if (this.ready && !this.pendingActions.isEmpty() && this.myAvatar != null) {
                         this.browser.beginUpdate();

                         // At most one URL request is out at a time; updateCurrent clears loading
                         // when its result or failure comes back.
                         if (this.currentAvatar != null && !this.loading) {
                              this.loading = true;
                              url = this.currentAvatar.getUrl();
                              if (this.currentAvatar instanceof BasAvatar) {
                                   // BasAvatar files get the suffix before the last ".wrl":
                                   // "a/b.wrl" with suffix "x" becomes "a/bx.wrl".
                                   rawUrl = url.substring(0, url.lastIndexOf(".wrl"));
                                   url = rawUrl + this.avatarManager.suffix + ".wrl";
                              }
                              // The avatar id is passed as user data, so onEvent can match the
                              // loaded node to its avatar.
                              this.browser.createX3DFromURL(url, this, this.currentAvatar.getId());
                         }
                         // processQueue returns true only after a successful add, a remove or an
                         // attached node; only then are the root children rewritten in walk mode.
                         if (this.processQueue()) {
                              if (!this.avatarManager.examineMode) {
                                   this.pushNodes();
                              }
                         }

                         this.browser.endUpdate();
                    }

                    // Sets the pace: with 1000 attempts, giving up on connecting takes about 1000
                    // × 300 ms, five minutes.
                    this.sleepMillis(300);
               }

          } catch (AvatarException e) {
               this.avatarManager.reportFatal(e);
               this.stop();
          }
     }

     public void stop() {
          if (this.thread != null) {
               // From the gateway thread itself, run ends on its own once thread is null.
               if (this.thread != Thread.currentThread()) this.thread.stop();
               this.thread = null;
               this.connected = false;
               this.browser = null;
               if (this.navigation != null) {
                    this.navigation.stop();
               }
               this.navigation = null;
          }
     }

     public boolean onEvent(Event evt) {
          // In examine mode a name label shows below an avatar image while the mouse is over it.
          if (evt.id == Event.MOUSE_MOVE && this.avatarManager.examineMode) {
               for (Enumeration e = this.avatarsById.elements(); e.hasMoreElements(); ) {
                    Object avatar = e.nextElement();
                    if (avatar instanceof AvatarLayer) {
                         java.awt.Rectangle r = ((AvatarLayer)avatar).getAvatarBounds();
                         ((AvatarLayer)avatar).updateLabel(this, r.contains(evt.x, evt.y), r.x, r.y + r.height);
                    }
               }
          }
          return false;
     }

     public boolean onEvent(int eventId, Object returnValue, Object userData) {
          switch (eventId) {
               // Sets worldLoaded and, in examine mode, ready, then continues into the click
               // handling of case 4.
               case 0:
                    this.worldLoaded = true;
                    if ( this.avatarManager.examineMode ) {
                         this.ready = true;
                    }
                    // kein break: weiter zur Klick-Auswertung
               case 4:
                    // An Avatar3D in the user data is reported to the world listener as a click on
                    // that avatar.
                    if (userData instanceof Avatar3D) {
                         this.avatarManager.worldListener.mouseClicked(new ObjectEvent(this, (Avatar3D) userData));
                    }
                    break;
               case 2:
                    // Frees the loading slot, so the next waiting avatar can load, and then
                    // reports the failure through reportFatal.
                    if ( this.currentAvatar != null ) {
                         this.updateCurrent();
                    }

                    avatarManager.reportFatal(new AvatarException("blaxxun3d reports url failure ("+returnValue+" / av_id:"+userData+") or invalid x3d syntax"));
                    break;
               case 3:
                    if ( userData != null ) {
                         Avatar3D curr = null;
                         try {
                              // returnValue is the node built from the URL, and userData is
                              // the key given to createX3DFromURL.
                              Node fresh = (Node) returnValue;
                              // The default avatar node is cached under defaultAvatarUrl; setting
                              // ready here lets walk mode start working the queue.
                              if ( userData.equals(DEFAULT_AVATAR_KEY) ) {
                                   this.defaultAvatarNode = fresh;
                                   this.nodesByUrl.put(this.avatarManager.defaultAvatarUrl, fresh);
                                   this.ready = true;
                                   return false;
                              } else {
                                   Object obj = this.avatarsById.get(userData);
                                   // The avatar was removed while its URL loaded, so only the
                                   // loading slot is freed.
                                   if ( obj == null ) {
                                        this.updateCurrent();
                                        return false;
                                   } else {
                                        if ( obj instanceof Avatar3D ) {
                                             curr = (Avatar3D) obj;
                                        }
                                        // The node is cached under this avatar's URL and queued as
                                        // ACTION_LOAD, which attaches it once the avatar is
                                        // initialized.
                                        this.nodesByUrl.put(curr.getUrl(), fresh);
                                        curr.setParentNode(fresh);
                                        this.queueAction(ACTION_LOAD, curr.getId());

                                        // Removes the loaded avatar from the wait list only here,
                                        // which is how updateCurrent, which reads the list's front
                                        // without removing it, moves on to the next one.
                                        if ( this.waitingAvatars.contains(curr) ) {
                                             this.waitingAvatars.removeElement(curr);
                                        }

                                        // wartende Avatare mit derselben URL gleich mitversorgen
                                        Avatar3D a;
                                        for ( Enumeration e = ( (Vector)this.waitingAvatars.clone()).elements(); e.hasMoreElements(); ) {
                                             a = (Avatar3D)e.nextElement();
                                             if ( nodesByUrl.containsKey(a.getUrl()) ) {
                                                  a.setParentNode( (Node) this.nodesByUrl.get(a.getUrl()) );
                                                  this.queueAction(ACTION_LOAD, a.getId());
                                                  this.waitingAvatars.removeElement(a);
                                             }
                                        }

                                        // Hands the loading slot to the next waiting avatar, or
                                        // empties it.
                                        this.updateCurrent();
                                   }
                              }
                         } catch(Exception e) {
                              java.lang.System.out.println("[Gateway] error while parsing of avatar "+(curr == null ? userData : curr.getName())+": "+e);
                              // As after a failed load, the next waiting avatar may load.
                              this.updateCurrent();
                         }
                    }
                    break;
               default:
                    break;
          }
          return false;
     }

     protected void beamAvatar(Avatar3D avatar) {
          // Forwards the beam to the navigation object created in initWorld.
          this.navigation.onTargetChanged(avatar);
     }

     protected void sleepMillis(int millis) {
          try {
               // An interrupted sleep stops the gateway; since this runs on the gateway thread,
               // stop only clears thread and the loop ends.
               Thread.sleep(millis);
          } catch (Exception ex) {
               this.stop();
          }
     }

     // =======================================================================
     // Hilfsmethoden
     // =======================================================================

     // **********************************************************************
     // Sucht das blaxxun3d-Applet im AppletContext und setzt browser.
     // **********************************************************************
     private boolean connectBrowser()
          throws AvatarException
     {
          // Scans all applets on the page and takes the first whose class name is
          // blaxxun.blaxxun3d, registering this object for its AWT and browser events.
          attempts++;

          try {
               java.util.Enumeration apl = this.avatarManager.applet.getAppletContext().getApplets();
               if( apl != null ) {
                    Object ap;
                    while(apl.hasMoreElements() == true) {

                         ap = apl.nextElement();
                         // A page without that applet just returns false; the attempt limit is
                         // checked only when an exception is thrown.
                         if( ap.getClass().getName().equals(new String("blaxxun.blaxxun3d")) == true) {
                              browser = (Browser)ap;
                              blaxxunBrowser = (blaxxun3d)browser;
                              browser.addAWTObserver(this);
                              browser.addBrowserObserver(this);
                              return true;
                         }
                    }
               }
          } catch(ClassCastException e) {
               // A failed cast of the found applet ends the gateway, since run turns the exception
               // into reportFatal and stop.
               throw new AvatarException(
                    "No connection to blaxxun3D due to IE Security Exception.Please archive all classes, otherwise IE won't establish the connection.");
          } catch(Exception e) {
               browser = null;
               if( attempts > 1000 ) throw new AvatarException("Can't connect to blaxxun3d");
          }

          return false;
     }

     // **********************************************************************
     // Verbindet sich mit der Welt an sich.
     // **********************************************************************
     private boolean initWorld()
          throws AvatarException
     {
          // Waits until the browser exposes its world; each try counts against the same
          // 1000-attempt limit as connectBrowser.
          attempts++;
          Node[] world = browser.getWorld();
          if( world == null ) {
               if( attempts > 1000 ) throw new AvatarException("Can't connect to world");
               return false;
          }

          try {
               // The root is looked up by name, which depends on the mode; if the lookup throws,
               // the first top-level Transform of the world is used instead.
               if( this.avatarManager.examineMode ) {
                    this.rootNode = browser.getNode("OBJECTROOT");
               } else {
                    this.rootNode = browser.getNode("AVATARROOT");
               }
          } catch (Exception e) {
               for (int i =0; i < world.length; i++) {
                    if( world[i].getType().equals("Transform")) {
                         rootNode = world[i];
                         break;
                    }
               }

               if(rootNode == null) {
                    throw new AvatarException("Can't init connection to world. Can't find any transform as root node.");
               }
          }

          // Kept for pushNodes, which replaces these children in walk mode.
          this.childrenField = rootNode.getField("children");

          if( ! avatarManager.examineMode ) {
               // Walk mode builds the avatar template and starts loading the default avatar node;
               // ready follows when that node arrives.
               this.createScene();
          }

          try {
               if( ! avatarManager.examineMode ) {
                    // Walk navigation takes the b_collision flag, default true; examine navigation
                    // takes the root node instead.
                    boolean collision = avatarManager.applet.readBoolean("b_collision", true);

                    navigation = (AbstractNavigation) BXFactory
                          .create(BXFactory.getClass("BXWalkNavigation"),
                          new Class[] {
                          BXFactory.getClass("BX3DGateway"),
                          BXFactory.getClass("x3d.Browser"),
                          boolean.class},
                          new Object[] {
                          this, browser, new Boolean(collision)});

               } else {
                    navigation = (AbstractNavigation) BXFactory
                          .create(BXFactory.getClass("BXExamineNavigation"),
                          new Class[] {
                          BXFactory.getClass("BX3DGateway"),
                          BXFactory.getClass("x3d.Browser"),
                          BXFactory.getClass("x3d.Node")},
                          new Object[] {
                          this, browser, rootNode});
                   this.ready = true;
               }
          } catch (AvatarException e) {
               // Navigation failures are only reported, so navigation may stay null while the
               // method still returns true.
               this.avatarManager.reportFatal(e);
          } catch (Exception ee) {
               this.avatarManager.reportFatal(ee);
          }
          // Covers the case where the own avatar was set before the world connected; setMyAvatar
          // covers the other order.
          if( this.myAvatar != null && this.navigation != null ) {
               this.navigation.setTarget(this.myAvatar);
          }

          try {
               // The event processor is optional: any failure leaves it null, and receiveEvent
               // then drops incoming commands.
               this.processor = (BrowserBinding)BXFactory.getClass("BX3DEventProcessor").newInstance();
               this.browser.addAWTObserver(this.processor);
               this.browser.addBrowserObserver(this.processor);
               this.processor.attach(this.browser, this);
          } catch (Exception ee) {}

          return true;
     }

     // **********************************************************************
     // Uebertraegt alle tatsaechlich gezeichneten Nodes.
     // **********************************************************************
     private void pushNodes() {
          // Collects the group node of every registered avatar, so the root shows exactly the
          // avatars in avatarsById.
          int i = 0;
          Node[] nodes = new Node[ this.avatarsById.size() ];
          Enumeration elements = this.avatarsById.elements();
          while( elements.hasMoreElements() == true ) {
               nodes[i] = ((Avatar3D)elements.nextElement()).getGroupNode();
               i++;
          }
          // The root's children are first overwritten with the single empty node, then the i
          // collected nodes are written from index 0.
          this.childrenField.setValueNodeArray(0, -1, this.emptyNodes);
          this.childrenField.setValueNodeArray(0, i, nodes);
     }

     protected void setMyAvatar(Avatar3D myAvatar) {
          this.myAvatar = myAvatar;
          if( this.navigation != null ) {
               this.navigation.setTarget(this.myAvatar);
          }

          // run only works the queue once myAvatar is set.
          if( this.avatarManager.examineMode ) {
               // In examine mode the own avatar is also drawn, so it is queued for ACTION_ADD like
               // the others.
               this.registerAvatar(this.myAvatar);
          }
     }

     protected void registerAvatar(Avatar3D avatar) {
          this.avatarsById.put(avatar.getId(), avatar);
          // ACTION_ADD initializes the avatar only if it is not yet initialized, so registering
          // twice is harmless.
          this.queueAction(ACTION_ADD, avatar.getId());
     }

     protected void attachAvatarNode(Avatar3D avatar) {
          // Needs an avatar already registered here and a URL.
          if( ! this.avatarsById.containsKey(avatar.getId()) || avatar.getUrl() == null ) {
               System.out.println("Can't parse avatar: it is either not present in scenegraph till now or has no avatar definition");
               return;
          }

          // In examine mode nothing is loaded here; the avatar is only stored again.
          if ( ! this.avatarManager.examineMode ) {
               Node parent = (Node) this.nodesByUrl.get(avatar.getUrl());
               // A cached node is attached through ACTION_LOAD without a new request; otherwise
               // the avatar takes the free loading slot or joins the wait list once.
               if ( parent != null ) {
                    try {
                         avatar.setParentNode(parent);
                         this.queueAction(ACTION_LOAD, avatar.getId());
                    } catch (AvatarException e) {
                    }
               } else {
                    if ( this.currentAvatar == null ) {
                         this.currentAvatar = avatar;
                    } else {
                         if ( ! this.waitingAvatars.contains(avatar) ) {
                              this.waitingAvatars.addElement(avatar);
                         }
                    }
               }
          }

          this.avatarsById.put(avatar.getId(), avatar);
     }

     protected void requestRemove(Integer avatarid) {
          if( this.avatarsById.containsKey(avatarid) ) {
               this.queueAction(ACTION_REMOVE, avatarid);
          }
     }

     protected void refreshAvatar(Avatar3D avatar) {
          // Queues ACTION_REFRESH only for a registered avatar and only when consumeChanged()
          // returns true.
          if( ! this.avatarsById.containsKey(avatar.getId()) ) {
               return;
          } else if ( ! avatar.consumeChanged() ) {
               return;
          }

          this.avatarsById.put(avatar.getId(), avatar);
          this.queueAction(ACTION_REFRESH, avatar.getId());
     }

     protected void clearAvatars() {
          // Only the map is cleared; queued actions for these ids are skipped later because their
          // lookup returns null.
          avatarsById.clear();
     }

     protected void requestShow(Integer avatarid) {
          if( this.avatarsById.containsKey(avatarid) ) {
               this.queueAction(ACTION_SHOW, avatarid);
          }
     }

     protected void requestHide(Integer avatarid) {
          if( this.avatarsById.containsKey(avatarid) ) {
               this.queueAction(ACTION_HIDE, avatarid);
          }
     }

     // **********************************************************************
     // Baut ein Remote-Event zusammen und verschickt es.
     // **********************************************************************
     protected void sendEvent(String node, String field, String cmd, String[] args) {
          // Encodes "node.field", the command and each argument separated by carriage returns:
          // node "a", field "b", cmd "set", args ["1","2"] give "a.b\rset\r1\r2".
          StringBuffer buffer = new StringBuffer();
          buffer.append(node);
          buffer.append(".");
          buffer.append(field);
          buffer.append("\r");
          buffer.append(cmd);
          for (int j = 0; j < args.length; j++) {
               buffer.append("\r");
               buffer.append(args[j]);
          }
          // Sent with state 1 through the shared listener given to the AvatarManager.
          avatarManager.sharedListener.sendSharedEvt(1, buffer.toString());
     }

     // **********************************************************************
     // Zerlegt ein empfangenes Remote-Event und reicht es an den Prozessor weiter.
     // **********************************************************************
     protected void receiveEvent(String commandline) {
          // Splits the string as sendEvent builds it: "a.b\rset\r1\r2" gives node "a", field "b",
          // cmd "set" and args ["1","2"].
          StringTokenizer tok = new StringTokenizer(commandline, "\r");
          String node, field, cmd;
          String[] args;

          node = (String)tok.nextElement();
          int p = node.indexOf(".");
          field = node.substring(p+1);
          node = node.substring(0, p);
          cmd = (String)tok.nextElement();
          // StringTokenizer skips empty tokens, so an empty argument does not come back as an
          // element.
          args = new String[tok.countTokens()];
          int i = 0;
          while(tok.hasMoreElements()) {
               args[i] = (String)tok.nextElement();
               i++;
          }
          if (this.processor != null) {
               this.processor.onCommand(node, field, args);
          }
     }

     // =======================================================================
     // Hilfsmethoden fuer den Gateway-Thread
     // =======================================================================

     // **********************************************************************
     // Verarbeitet die Aktions-Warteschlange.
     // **********************************************************************
     private boolean processQueue() {
          boolean result = false;
          int action;
          Vector queue;
          // Takes the queue and empties it under the lock, so other threads can keep queuing while
          // this snapshot is worked.
          synchronized (this.pendingActions) {
               queue = (Vector)pendingActions.clone();
               pendingActions.removeAllElements();
          }
          Integer avatarid;
          Enumeration elements = queue.elements();
          Avatar3D avatar;

          while( elements.hasMoreElements() == true ) {
               action = -1;
               avatar = null;
               try {
                    // Reads the queue two elements at a time; an odd trailing element throws
                    // NoSuchElementException and is skipped.
                    action = ((Integer)elements.nextElement()).intValue();
                    avatarid = (Integer)elements.nextElement();
                    avatar = (Avatar3D)avatarsById.get(avatarid);
                    // Actions for ids no longer registered are dropped.
                    if ( avatar == null) {
                         continue;
                    }
               } catch ( java.util.NoSuchElementException e ) {
                    continue;
               }

               switch( action ) {
                    case ACTION_ADD:
                         if( ! avatar.isInitialized() ) {
                              try {
                                   // Builds the avatar from the group template and the default
                                   // node; if that throws, the avatar is unregistered and later
                                   // actions for it are dropped.
                                   avatar.initAvatar(this, this.groupNode, this.defaultAvatarNode);
                                   result = true;
                              } catch (Exception e) {
                                   this.avatarsById.remove(avatar.getId());
                              }
                         }
                         break;

                    case ACTION_REMOVE:
                         // The avatar is unregistered and its routes are detached.
                         this.avatarsById.remove(avatar.getId());
                         avatar.detachRoutes();
                         result = true;
                         break;

                    case ACTION_REFRESH:
                         // Refresh, show and hide apply only to initialized avatars; before that
                         // they are dropped.
                         if( avatar.isInitialized() ) {
                              avatar.updateKeys();
                         }
                         break;

                    case ACTION_SHOW:
                         if( avatar.isInitialized() ) {
                              avatar.showAvatar();
                         }
                         break;

                    case ACTION_HIDE:
                         if( avatar.isInitialized() ) {
                              avatar.hideAvatar();
                         }
                         break;

                    case ACTION_LOAD:
                         try {
                              // A load that comes before its avatar is initialized or has a node
                              // goes back into pendingActions and is retried on the next 300 ms
                              // pass.
                              if ( avatar.isInitialized() && avatar.hasParentNode() ) {
                                   avatar.attachParent();
                                   result = true;
                              } else {
                                   this.queueAction(ACTION_LOAD, avatar.getId());
                              }
                         } catch (AvatarException ee) {}
                         break;
               }
          }

          return result;
     }

     /**
      * Wraps the start node in an array and searches from there.
      */
     protected Node findNode(Node parent, String name) {
          Node[] nodes = new Node[1]; nodes[0] = parent;
          return this.findNodeIn( nodes, name);
     }

     /**
      * Depth-first search by node name, descending only into Transform and Group children; the
      * first match wins and null means no match.
      */
     private Node findNodeIn(Node[] current, String name) {
          for (int i = 0; i < current.length; i++) {
               if ( current[i].getName().equals(name) ) {
                    return current[i];
               } else {
                    if ( current[i].getType().equals("Transform") || current[i].getType().equals("Group") ) {
                         Node[] children = current[i].getField("children").getValueNodeArray(0, -1);
                         Node result = this.findNodeIn(children, name);
                         if ( result != null ) {
                              return result;
                         }
                    }
               }
          }

          return null;
     }

     private void createScene() {
          float size;
          Node boundNav;

          // Builds the shared avatar template inside one browser update.
          this.browser.beginUpdate();

          emptyNodes[0] = blaxxunBrowser.createNode("Group", "emptyNode");
          boundNav = (Node) this.browser.getProperty("BoundNavigationinfo");
          // Takes the second avatarSize value of the bound NavigationInfo, the avatar height in
          // VRML.
          size = boundNav.getField("avatarSize").getValueFloatArray(0, -1)[1];
       // The box is one tenth of the height wide on each side: a height of 1.6 gives corners at x
       // and z of ±0.16, from y -1.6 to 0.
       float halfWidth = size/10;

          // The template Transform that holds the nodes parsed from the scene string below.
          groupNode = blaxxunBrowser.createNode("Transform", "groupnode");

          Node[] nodes = new Node[6];
          String scene =
                    "DEF switchNode Switch { " +
                    "whichChoice -1 " +
                    "choice [ " +
                    "DEF switchChild Transform {} " +
                    "]" +
                    "}" +
                    "DEF clock TimeSensor { " +
                    "loop FALSE " +
                    "cycleInterval 0.7 " +
                    "}" +
                    "DEF posInterpolator PositionInterpolator { " +
                    "key [0,1] " +
                    "keyValue [ 0 0 0, 0 0 0 ]" +
                    "}" +
                    "DEF rotInterpolator OrientationInterpolator { " +
                    "key [0,1] " +
                    "keyValue [ 0 1 0 0, 0 1 0 0 ]" +
                    "}"+
                    "DEF touchSensor TouchSensor { "+
                    "enabled TRUE " +
                    "}"+
                    "DEF boundingBox Transform{ " +
                    "children [ Shape { " +
                    "appearance Appearance { " +
                    "material Material { " +
                    "transparency 1 " +

                    "} " +
               "}" +
               "geometry IndexedFaceSet\t{ " +
               "coord Coordinate { " +
               "point [" +
               "-"+halfWidth+" -"+size+" "+halfWidth+", " +
               halfWidth+" -"+size+" "+halfWidth+", " +
               "-"+halfWidth+" -"+size+" -"+halfWidth+", " +
               halfWidth+" -"+size+" -"+halfWidth+", " +
               "-"+halfWidth+" 0 "+halfWidth+", " +
               halfWidth+" 0 "+halfWidth+", " +
               "-"+halfWidth+" 0 -"+halfWidth+", " +
               halfWidth+" 0 -"+halfWidth+
               "] } " +
               "coordIndex [ " +
               "0, 2, 3, -1, " +  // bottom
               "3, 1, 0, -1, " +
               "4, 5, 7, -1, " +  // top
               "7, 6, 4, -1, " +
               "0, 1, 5, -1, " +  // front
               "5, 4, 0, -1, " +
               "1, 3, 7, -1, " +  // right
               "7, 5, 1, -1, " +
               "3, 2, 6, -1, " +  // back
               "6, 7, 3, -1, " +
               "2, 0, 4, -1, " +  // left
               "4, 6, 2, -1"+
               "] " +
               "} " +
               "}" +
               "] }";

          // Parses the switch, clock, interpolators, touch sensor and fully transparent box into
          // nodes.
          Node[] switcher = browser.createX3DFromString(scene);

          groupNode.getField("children").setValueNodeArray(0, -1, switcher);
          // The result comes back to onEvent with DEFAULT_AVATAR_KEY as user data.
          browser.createX3DFromURL(avatarManager.defaultAvatarUrl, this, DEFAULT_AVATAR_KEY);
          this.browser.endUpdate();
     }

     private void queueAction(int action, Integer avatarid) {
          // Both elements are added under one lock, so processQueue's snapshot never holds half a
          // pair.
          synchronized (this.pendingActions) {
               this.pendingActions.addElement( new Integer(action) );
               this.pendingActions.addElement(avatarid);
          }
     }

     private void updateCurrent() {
          if ( ! this.waitingAvatars.isEmpty() ) {
               // The front entry stays in the list until its node arrives; clearing loading lets
               // run send the next URL request.
               this.currentAvatar = (Avatar3D)this.waitingAvatars.firstElement();
          } else {
               this.currentAvatar = null;
          }

          this.loading = false;
     }
}
