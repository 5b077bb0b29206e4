/*
 * Decides which remote avatars are drawn and turns object events into requests on a Gateway3D,
 * which does the scene work on its own thread. Every object event handler first checks
 * isAvatarObject and then works with the avatar stored in avatarsById. In examine mode avatars go
 * straight to the gateway. In walk mode each avatar's distance is inserted into a SortedScoreList:
 * the nearest visibleLimit are shown, the next ones up to totalLimit are pending with a 15 s
 * expiry kept in pendingAvatars, and the rest are hidden. myAvatarAdded must come first, since
 * objectMoved returns while myAvatar is null. Shared event strings are handed to the gateway's
 * receiveEvent.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class AvatarManager implements ObjectEventListener, BXSharedEventListener {
     protected BXApplet applet;                                      // parent applet
     /**
      * Keyed by the Integer object id and filled only by createAvatar, so it also holds the own
      * avatar. It is separate from the gateway's own map.
      */
     private Hashtable avatarsById = new Hashtable();                // avatarid -> av
     /**
      * Distance-ordered pool used for ranking in walk mode; keys and scores are parallel vectors
      * that clear() empties together.
      */
     private SortedScoreList pool;                                   // evtl. sichtbare, score->av
     /**
      * Avatars whose expiry runs; scheduleExpiry adds each at most once and expireAvatars sweeps
      * it.
      */
     private Vector pendingAvatars = new Vector();                   // ggf. zu aktualisierende av's
     private Gateway3D gateway;
     private boolean started = false;
     protected BXSharedEventListener sharedListener;
     protected BXWorldListener worldListener;
     private Avatar3D myAvatar;
     private int visibleLimit;                                       // 0..visibleLimit = SHOW
     /**
      * Pending band width: with the default visibleLimit of 6, totalLimit is 6 + 6/2 = 9.
      */
     private int totalLimit;
     /**
      * Starts at 0, so the first updateViewpoint call always passes the 0.3 s check.
      */
     private long lastMoveTime;
     private float[] viewpoint = new float[3];
     /**
      * Score given to expired avatars so that they sort behind every real distance.
      */
     private static final int FAR_DISTANCE = 10000000;
     private static final int EXPIRY_MILLIS = 15*1000;               // 15 sec.
     protected boolean examineMode;
     private boolean basAvatars;
     private boolean collisionPro;
     protected String suffix;

     protected String defaultAvatarUrl;

     protected static final boolean DEBUG_LOG = false;
     protected static final boolean DEBUG_TRACE = false;
     private static final boolean DEBUG_VERBOSE = false;
     protected static final boolean DEBUG_TIMING = false;

     public AvatarManager(BXApplet applet, BXWorldListener worldListener, BXSharedEventListener sharedListener) {
          this.applet = applet;
          this.visibleLimit = applet.readInt("i_maxvisavts", 6);
          // Integer division: a visibleLimit of 5 gives 5 + 2 = 7.
          this.totalLimit = visibleLimit + visibleLimit/2;
          this.basAvatars = applet.readBoolean("b_basavts", false);
          // The parameter holds walk mode, so examineMode is its negation; with no parameter
          // given, walk mode is used.
          this.examineMode = !applet.readBoolean("b_walkmode", true);
          this.collisionPro = applet.readBoolean("b_visccpro", false);
          this.suffix = applet.readString("s_bx3dsuffix", "x");

          String baseUrl = applet.getCodeBase().toString();
          // Falls back to the billboard file next to the applet code; this URL also serves as the
          // nodesByUrl key of the default node.
          defaultAvatarUrl = applet.readString("u_3ddef", baseUrl + "defaultAvatar_billboard.wrl");

          // Must exist before the gateway thread starts, since events may arrive as soon as the
          // gateway is created.
          pool = new SortedScoreList(visibleLimit, totalLimit);
          gateway = new Gateway3D(this);
          this.worldListener = worldListener;
          this.sharedListener = sharedListener;

     }

     protected void reportFatal(Exception e) {
          System.out.println("*** Fatal error ***");
          e.printStackTrace();
          System.out.println();
     }

     // **********************************************************************
     // Aktualisiert den Standpunkt. Sind seit dem letzten Update mehr als
     // 0.3 s vergangen, wird der eigene Avatar gesetzt, pilotMoved gemeldet
     // und ggf. der Pool neu sortiert.
     // **********************************************************************
     protected void updateViewpoint(ObjectEvent evt, Avatar3D p, float[] coords) {
          this.viewpoint = coords;
          long now = System.currentTimeMillis();
          // Throttles work to one update per 0.3 s: a call 250 ms after the last one only stores
          // the viewpoint, while one after 400 ms also moves the own avatar and notifies the world
          // listener.
          if ((now - this.lastMoveTime)/1000F > 0.3F) {
               this.myAvatar.setPose(p.getTranslation(), p.getRotation());
               this.worldListener.pilotMoved(evt);
               this.lastMoveTime = now;
               // A full re-rank only happens in walk mode and only when the pool holds more than
               // totalLimit avatars; smaller pools are kept in order by refreshRanking.
               if (!this.examineMode && this.pool.keys.size() > this.totalLimit) {
                    rankAvatars();
               }
          }
     }

     // **********************************************************************
     // Remote-Events an Gateway weiterleiten.
     // **********************************************************************
     public void sendSharedEvt(int state, String eventString) {
          // Hands the string to the gateway's receiveEvent, as onSharedEvt does.
          gateway.receiveEvent(eventString);
     }

     // **********************************************************************
     // Empfangenes Remote-Event an Gateway weiterleiten.
     // **********************************************************************
     public void onSharedEvt(int state, String eventString) {
          gateway.receiveEvent(eventString);
     }

     // **********************************************************************
     // Reagiert auf den Ignorierzustand und aktualisiert den Rang-Pool.
     // **********************************************************************
     public void objectStatus(ObjectEvent evt) {
          if (!isAvatarObject(evt, "objectStatus()")) {
               return;
          }

          Integer avatarid = evt.getObjectId();
          Avatar3D p = (Avatar3D)this.avatarsById.get(avatarid);
          if (evt.getIgnored()) {
               p.setIgnored(true);

               // In examine mode there is no pool, so hiding is the only step; in walk mode the
               // avatar also leaves the ranking until it is unignored.
               if (this.examineMode) {
                    gateway.requestHide(avatarid);
               } else {
                    p.setActiveChoice(Avatar3D.CHOICE_HIDDEN);
                    gateway.requestHide(avatarid);
                    this.pool.remove(p);
               }
          } else {
               p.setIgnored(false);

               // requestShow queues the gateway's ACTION_SHOW. In walk mode that happens only
               // while the distance still ranks within totalLimit; otherwise the avatar is just
               // put back into the pool.
               if (this.examineMode) {
                    gateway.requestShow(avatarid);
               } else {
                    // Distance here is measured from the own avatar's translation, while
                    // objectMoved measures from the stored viewpoint.
                    float dist = p.distanceTo(this.myAvatar.getTranslation());
                    if (dist < this.pool.scoreAt(this.visibleLimit)) {
                         p.setActiveChoice(Avatar3D.CHOICE_SHOWN);
                         gateway.requestShow(avatarid);
                    } else if (dist < this.pool.scoreAt(this.totalLimit)) {
                         p.setActiveChoice(Avatar3D.CHOICE_PENDING);
                         gateway.requestShow(avatarid);
                    }

                    refreshRanking(dist, p);
               }
          }
     }

     public void objectDeleted(ObjectEvent evt) {
          if (!isAvatarObject(evt, "objectDeleted()")) {
               return;
          }

          Integer avatarid = evt.getObjectId();
          Avatar3D p = (Avatar3D)this.avatarsById.get(avatarid);

          if (p == null) {
               return;
          }

          // The only place where expired pending avatars are swept; it runs before the deleted
          // avatar leaves the pool.
          expireAvatars();

          this.pool.remove(p);
          // The manager forgets the avatar at once; requestRemove only queues the removal if the
          // gateway has registered the id.
          this.avatarsById.remove(avatarid);
          // requestRemove queues ACTION_REMOVE, which drops the avatar from the gateway and
          // disposes it.
          gateway.requestRemove(avatarid);
     }

     public void objectMoved(ObjectEvent evt) {
          if (!isAvatarObject(evt, "objectMoved()")) {
               return;
          }

          int oldState;
          Avatar3D p = (Avatar3D)this.avatarsById.get(evt.getObjectId());
          if (p == null || this.myAvatar == null) {
               return;
          } else if (p.isIgnored()){
               return;
          }

          p.setCoordinates(evt.getObjectCoordinates());

          if (this.examineMode) {
               gateway.refreshAvatar(p);
          } else {
               float dist = p.distanceTo(this.viewpoint);
               oldState = p.getActiveChoice();
               // Taken before the state changes below: an avatar that was hidden or pending needs
               // applyAvatarState to register, attach and show it again.
               boolean changed = (oldState == Avatar3D.CHOICE_HIDDEN || oldState == Avatar3D.CHOICE_PENDING);

               // A pool not yet full skips the distance test: with limits 6 and 9, a pool of 4
               // keys shows p at once, while one of 7 marks it pending with an expiry.
               if (this.pool.keys.size() < this.totalLimit) {
                    if (this.pool.keys.size() < this.visibleLimit) {
                         p.setActiveChoice(Avatar3D.CHOICE_SHOWN);
                    } else {
                         p.setActiveChoice(Avatar3D.CHOICE_PENDING);
                         scheduleExpiry(p);
                    }
               } else if (dist <= this.pool.scoreAt(this.visibleLimit)) {
                    // A shown avatar no longer expires, so it leaves the pending list.
                    p.setActiveChoice(Avatar3D.CHOICE_SHOWN);
                    this.pendingAvatars.removeElement(p);
               } else if (dist <= this.pool.scoreAt(this.totalLimit)) {
                    // The avatar at the visibleLimit slot keeps its state here; refreshRanking
                    // sets that slot after the insert.
                    if (!this.pool.itemAt(this.visibleLimit).getId().equals(p.getId())) {
                         p.setActiveChoice(Avatar3D.CHOICE_PENDING);
                         scheduleExpiry(p);
                    }
               } else if (dist > this.pool.scoreAt(this.totalLimit) && this.pool.keys.size() > this.visibleLimit) {
                    // Hides only avatars beyond the totalLimit score, and never the one that
                    // currently sits at the totalLimit slot.
                    if (!this.pool.itemAt(this.totalLimit).getId().equals(p.getId())) {
                         if (p.getActiveChoice() != Avatar3D.CHOICE_HIDDEN) {
                              p.setActiveChoice(Avatar3D.CHOICE_HIDDEN);
                              gateway.requestHide(p.getId());
                         }
                    }
               }
               // Re-inserts p with its new distance and corrects the states at the band edges,
               // which may change p's state again.
               refreshRanking(dist, p);

               // A hidden avatar gets no refresh action.
               if (p.getActiveChoice() == Avatar3D.CHOICE_HIDDEN) {
                    return;
               }
               if (changed) {
                    applyAvatarState(p);
               }
               // Queues a refresh only if the gateway knows the avatar and reports it as changed.
               gateway.refreshAvatar(p);
          }
     }

     public void objectAdded(ObjectEvent evt) {
          if (!isAvatarObject(evt, "objectAdded()")) {
               return;
          } else {
               if (this.avatarsById.containsKey(evt.getObjectId())) {
                    return;
               }
          }

          Avatar3D p = createAvatar(evt);

          // In walk mode nothing is sent yet; the avatar reaches the gateway when applyAvatarState
          // runs on a move or beam.
          if (this.examineMode) {
               gateway.registerAvatar(p);
               // An avatar using the default URL needs no node load, since ACTION_ADD initializes
               // it with the default node.
               if (!p.getUrl().equals(this.defaultAvatarUrl)) {
                    this.objectReceivedUrl(evt);
               }
          }
     }

     public void objectReceivedUrl(ObjectEvent evt) {
          if (!isAvatarObject(evt, "objectReceivedUrl()")) {
               return;
          }

          Avatar3D p = (Avatar3D)this.avatarsById.get(evt.getObjectId());
          if (p == null) {
               // An unknown avatar is created through objectAdded, which takes the event URL only
               // if it contains ".wrl".
               objectAdded(evt);
               return;
          }

          p.setUrl(evt.getUrl());

          // In walk mode only the URL is stored; applyAvatarState attaches the node when the
          // avatar becomes visible.
          if (this.examineMode) {
               gateway.attachAvatarNode(p);
          }
     }

     public void myAvatarAdded(ObjectEvent evt) {
          if (!isAvatarObject(evt, "myAvatarAdded()")) {
               return;
          } else {
               if (this.avatarsById.containsKey(evt.getObjectId())) {
                    return;
               }
          }

          // createAvatar also stores the own avatar in avatarsById, so a second myAvatarAdded for
          // the same id is ignored.
          this.myAvatar = createAvatar(evt);
          // The gateway processes queued actions only once this avatar is set.
          gateway.setMyAvatar(this.myAvatar);
     }

     /**
      * Empties the gateway map, the manager map and both pool vectors; queued gateway actions for
      * these ids are then skipped.
      */
     public void clear() {
          gateway.clearAvatars();
          this.avatarsById.clear();
          this.pool.keys.removeAllElements();
          this.pool.scores.removeAllElements();
     }

     public void objectBeamTo(ObjectEvent evt) {
          if (!isAvatarObject(evt, "objectBeamTo()")) {
               return;
          }

          Avatar3D p = (Avatar3D)this.avatarsById.get(evt.getObjectId());
          if (p == null) {
               return;
          }
          p.setCoordinates(evt.getObjectCoordinates());

          if (this.examineMode) {
               gateway.beamAvatar(p);
          } else {
               // A beamed avatar is registered, attached and shown before navigation is told about
               // it.
               applyAvatarState(p);
               gateway.beamAvatar(p);
          }
     }

     public void start() {
          gateway.start();
     }

     public void stop() {
          gateway.stop();
     }

     // =======================================================================
     // Private Hilfsmethoden
     // =======================================================================

     // **********************************************************************
     // Bewertet alle Avatare im Pool vom aktuellen Standpunkt aus neu und
     // setzt ihren Zustand nach ihrem Rang.
     // **********************************************************************
     private void rankAvatars() {
          // Re-scores every pooled avatar from the viewpoint and assigns states by position,
          // counting ranks from 1. With limits 6 and 9, ranks 1 to 6 are shown, 7 to 9 pending and
          // 10 on hidden.
          Enumeration e;
          Avatar3D p;
          float dist;
          int rank = 1;
          pool.rescore(this.viewpoint);
          e = pool.keys.elements();

          while (e.hasMoreElements()) {
               p = (Avatar3D)e.nextElement();
               dist = pool.scoreOf(p);
               if (rank <= this.visibleLimit) {
                    if (p.getActiveChoice() != Avatar3D.CHOICE_SHOWN) {
                         p.setActiveChoice(Avatar3D.CHOICE_SHOWN);
                         // Only avatars that were not already shown go through applyAvatarState.
                         applyAvatarState(p);
                    }
                    pendingAvatars.removeElement(p);
               }
               if (rank > this.visibleLimit && rank <= this.totalLimit) {
                    // A hidden avatar moving into the pending band is shown again, and its expiry
                    // is started.
                    if (p.getActiveChoice() == Avatar3D.CHOICE_HIDDEN) {
                         applyAvatarState(p);
                    }
                    scheduleExpiry(p);
                    p.setActiveChoice(Avatar3D.CHOICE_PENDING);
               }
               if (rank > this.totalLimit) {
                    gateway.requestHide(p.getId());
                    p.setActiveChoice(Avatar3D.CHOICE_HIDDEN);
               }

               // Stores the rescored distance back into the pool.
               pool.insert(dist,p);

               rank++;
          }
     }

     // **********************************************************************
     // Integriert p in den Pool und passt die Zustaende an den Rang-Grenzen an.
     // **********************************************************************
     private void refreshRanking(float newDist, Avatar3D p) {
          Avatar3D aux = null;
          this.pool.insert(newDist, p);

          // Only four edge slots are checked: visibleLimit, visibleLimit+1, totalLimit and
          // totalLimit+1. A null slot means the pool is shorter, and the method stops there.
          aux = this.pool.itemAt(this.visibleLimit);
          if (aux == null) {
               return;
          } else if (aux.getActiveChoice() == Avatar3D.CHOICE_PENDING) {
               // Promoted into the shown band, so its expiry no longer applies.
               this.pendingAvatars.removeElement(aux);
               aux.setActiveChoice(Avatar3D.CHOICE_SHOWN);
          }

          aux = this.pool.itemAt(this.visibleLimit + 1);
          if (aux == null) {
               return;
          } else if (aux.getActiveChoice() == Avatar3D.CHOICE_SHOWN) {
               // Demoted to pending, so it is shown only until its 15 s expiry.
               scheduleExpiry(aux);
               aux.setActiveChoice(Avatar3D.CHOICE_PENDING);
          }

          aux = this.pool.itemAt(this.totalLimit);
          if (aux == null) {
               return;
          } else if (aux.getActiveChoice() == Avatar3D.CHOICE_HIDDEN) {
               // An avatar that enters the pending band from hidden is shown again.
               applyAvatarState(aux);
          }
          // The totalLimit slot is always marked pending and its expiry renewed, whatever state it
          // had.
          scheduleExpiry(aux);
          aux.setActiveChoice(Avatar3D.CHOICE_PENDING);

          aux = this.pool.itemAt(this.totalLimit + 1);
          if (aux == null) {
               return;
          } else if (aux.getActiveChoice() != Avatar3D.CHOICE_HIDDEN) {
               // The first slot beyond the pending band is hidden.
               gateway.requestHide(aux.getId());
               aux.setActiveChoice(Avatar3D.CHOICE_HIDDEN);
          }
     }

     /**
      * Brings an avatar on screen in three steps: register (ACTION_ADD) if not initialized, attach
      * its own node if it has none and uses a non-default URL, and request showing if it is not
      * shown. Each step is skipped when already done.
      */
     private void applyAvatarState(Avatar3D p) {
          if (!p.isInitialized()) {
               gateway.registerAvatar(p);
          }
          if (!p.hasParentNode() && p.getUrl() != null && !p.getUrl().equals(this.defaultAvatarUrl)) {
               gateway.attachAvatarNode(p);
          }
          if (!p.isShown()) {
               gateway.requestShow(p.getId());
          }
     }

     // **********************************************************************
     // Checkt, ob durch evt ein Avatar identifiziert ist.
     // **********************************************************************
     private boolean isAvatarObject(ObjectEvent evt, String caller) {
          int attributes = evt.getAttributes();
          // Each test needs all bits of its mask. A small object counts as an avatar only when
          // b_visccpro is set.
          if (     (attributes & UserObject.TYPE_3D) == UserObject.TYPE_3D ||
                   (attributes & UserObject.TYPE_3D_ALT) == UserObject.TYPE_3D_ALT ||
                   (attributes & UserObject.TYPE_2D_ALT) == UserObject.TYPE_2D_ALT ||
                   ((attributes & UserObject.TYPE_SMALL) == UserObject.TYPE_SMALL && this.collisionPro)
          ) {
               return true;
          }
          return false;
     }

     private Avatar3D createAvatar(ObjectEvent evt) {
          Avatar3D p = null;

          // The class depends on the parameters: BasAvatar when b_basavts is set, otherwise a
          // factory-loaded layer in examine mode or a plain Avatar3D in walk mode.
          if (this.basAvatars) {
               p = new BasAvatar(this.gateway);
          } else {
               if (this.examineMode) {
                    try {
                         p = (Avatar3D)BXFactory.getClass(BXFactory.getName("BXAvatarLayer")).newInstance();
                    } catch(Exception e) {
                         reportFatal(e);
                    }
               } else {
                    p = new Avatar3D();
               }
          }

          p.setId(evt.getObjectId());
          p.setName(evt.getName());
          p.setCoordinates(evt.getObjectCoordinates());

          // Any URL containing ".wrl" is kept, so "a.wrl" and "a.wrl.gz" are used; "a.png" or a
          // null URL gets defaultAvatarUrl.
          if (evt.getUrl() != null && evt.getUrl().indexOf(".wrl") != -1) {
               p.setUrl(evt.getUrl());
          } else {
               p.setUrl(this.defaultAvatarUrl);
          }

          // Registers the new avatar under its id before returning, so callers can look it up
          // right away.
          this.avatarsById.put(p.getId(), p);
          return p;
     }

     private void scheduleExpiry(Avatar3D p) {
          // Expiry is 15000 ms after the latest call; each call restarts the window.
          p.setExpiry(System.currentTimeMillis() + EXPIRY_MILLIS);
          // Listed once, however often the expiry is renewed.
          if (!this.pendingAvatars.contains(p)) this.pendingAvatars.addElement(p);
     }

     // **********************************************************************
     // Hilfsmethode: Versteckt alle wartenden Avatare, deren Frist abgelaufen
     // ist, schiebt sie im Pool ans Ende und nimmt sie aus der Warteliste.
     // **********************************************************************
     private void expireAvatars() {
          // Iterates over a copy because expired avatars are removed inside the loop.
          Enumeration e = ((Vector)this.pendingAvatars.clone()).elements();
          Avatar3D p;

          while (e.hasMoreElements()) {
               p = (Avatar3D)e.nextElement();
               // Avatars whose expiry has passed are hidden and scored FAR_DISTANCE, so they sort
               // to the end of the pool.
               if (p.getExpiry() < System.currentTimeMillis()) {
                    // An avatar no longer in the pool is only taken off the pending list.
                    if (this.pool.keys.contains(p)) {
                         gateway.requestHide(p.getId());
                         p.setActiveChoice(Avatar3D.CHOICE_HIDDEN);
                         this.pool.insert(FAR_DISTANCE, p);
                    }
                    this.pendingAvatars.removeElement(p);
               }
          }
     }

}
