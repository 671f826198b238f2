/*
 * Keeps one process-wide map from DialogId to AbstractDialog. Each dialog also records in its own
 * id list every key it is stored under, so both views change together inside the lock on the map.
 * initialize must run first, because every other method synchronizes on dialogsTable and
 * synchronizing on null throws NullPointerException. A dialog may sit under several ids at once:
 * removeTemporaryDialogId and addDialogEnsureSingleEntry prune that set, and removeDialog drops
 * all of them and then fires the removal callback.
 */
package com.oblezo.sip.stack.dialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <tt>DialogManager</tt> represents a static registry for managing SIP/Dialogs
 * Each SIP/Dialog has unique idenifier. The mentioned id contains the next triple:
 * Call-Id + To + From and is atomary treated by the current <tt>DialogManager</tt>.</p>
 */
public class DialogManager {
  
  /**
   * Raw map keyed by DialogId with AbstractDialog values; it is also the lock for every read and
   * write in this class.
   */
  public static Map dialogsTable = null;
  
  private static RemoveDialogCallback removeDialogCallback = null;

  private final static Logger log = LoggerFactory.getLogger("DialogManager");

  public static void initialize() {
    // A second call throws instead of replacing the map, which would orphan registered dialogs and
    // split the lock.
    if (dialogsTable != null)
      throw new IllegalStateException("DialogManager is already initialized");
    dialogsTable = new HashMap();
  }
  
  public static boolean isInitialized() {
    return dialogsTable != null;
  }
  
  public static void setRemoveDialogCallback(RemoveDialogCallback removeDialogCallback) {
    DialogManager.removeDialogCallback = removeDialogCallback;
  }
  
  public static RemoveDialogCallback getRemoveDialogCallback() {
    return removeDialogCallback;
  }

  /**
   * Returns null both when dlg already holds did and when did is newly stored for dlg. A non-null
   * result is the other dialog that already owns did, and then nothing changes.
   */
  public static AbstractDialog addDialog(AbstractDialog dlg, DialogId did) {
    AbstractDialog thatDlg;
    synchronized(dialogsTable) {
      if (dlg.idsContains(did))
        return null;
      thatDlg = (AbstractDialog)dialogsTable.get(did);
      if (thatDlg == null) {
        dialogsTable.put(did, dlg);
        dlg.addIds(did);
      }
    }
    
    if (log.isDebugEnabled() ) {
      StringBuffer sb = new StringBuffer();
      sb.append("DialogManager.addDialog():");
      if (thatDlg == null)
        sb.append(" added");
      else
        sb.append(" ALREADY EXIST");
      sb.append(" did=").append(did);
      sb.append(" dlg=").append(dlg);
      sb.append(" thread=").append(Thread.currentThread().getName());
      log.debug(sb.toString());
    }

    return thatDlg;
  }

  /**
   * Drops every id whose hasLocalTag() is false, including ids with a pseudo local tag, from both
   * the map and the dialog's own list through the iterator.
   */
  public static void removeTemporaryDialogId(AbstractDialog dlg) {
    StringBuilder sb = (log.isDebugEnabled() ? new StringBuilder() : null);
    synchronized (dialogsTable) {
      Iterator<DialogId> itr = dlg.iteratorIds();
      while (itr.hasNext()) {
        DialogId did = itr.next();
        if (!did.hasLocalTag()) {
          dialogsTable.remove(did);
          itr.remove();
          if (sb != null)
            sb.append(' ').append(did);
        }
      }
    }
    
    if (sb != null) {
      log.debug("removeTemporaryDialogId: " + sb.toString() + " dlg=" + dlg);
    }
  }

  /**
   * Same return rules as addDialog, but on success did becomes dlg's only key. The new entry is
   * put before the old ids are removed, and the early return keeps did out of those old ids, so
   * the loop cannot delete it.
   */
  public static AbstractDialog addDialogEnsureSingleEntry(AbstractDialog dlg, DialogId did) {
    AbstractDialog thatDlg;
    synchronized(dialogsTable) {
      if (dlg.idsContains(did)) {
        return null;
      }
      thatDlg = (AbstractDialog)dialogsTable.get(did);
      if (thatDlg == null) {
        dialogsTable.put(did, dlg);
        for (Iterator<DialogId> itr = dlg.iteratorIds(); itr.hasNext(); ) {
          DialogId oldDid = itr.next();
          dialogsTable.remove(oldDid);
        }
        dlg.clearIds();
        dlg.addIds(did);
      }
    }

    if (log.isDebugEnabled() ) {
      StringBuffer sb = new StringBuffer();
      sb.append("DialogManager.addDialogEnsureSingleEntry():");
      if (thatDlg == null)
        sb.append(" added");
      else
        sb.append(" ALREADY EXIST");
      sb.append(" did=").append(did);
      sb.append(" dlg=").append(dlg);
      sb.append(" thread=").append(Thread.currentThread().getName());
      log.debug(sb.toString());
    }

    return thatDlg;
  }

  public static AbstractDialog getDialog(DialogId did) {
    AbstractDialog dlg;
    synchronized(dialogsTable) {
      dlg = (AbstractDialog)dialogsTable.get(did);
    }

    if (log.isDebugEnabled()) {
      StringBuffer sb = new StringBuffer();
      sb.append("DialogManager.getDialog():");
      sb.append(" did=").append(did);
      sb.append(" dlg=").append(dlg);
      log.debug(sb.toString());
    }

    return dlg;
  }

  public static void removeDialog(AbstractDialog dlg) {

    // clean() runs outside the map lock, before the ids are removed.
    dlg.clean();

    boolean fireEvent = false;
    synchronized(dialogsTable) {
      for (Iterator<DialogId> itr = dlg.iteratorIds(); itr.hasNext(); ) {
        DialogId did = itr.next();
        // The event fires only if at least one id was still in the map, so a second removeDialog
        // on the same dialog, whose id list is now empty, stays silent.
        if (dialogsTable.remove(did) != null)
          fireEvent = true;
      }
      dlg.clearIds();
    }
    if (fireEvent) {      
      if (removeDialogCallback != null) {
        // A failing callback is logged and swallowed, so the removal still completes.
        try {
          removeDialogCallback.removeDialog(dlg);
        } catch (Throwable e) {
          log.error("RemoveDialogCallback error", e);
        }
      }
      if (log.isDebugEnabled()) {
        log.debug("removeDialog(): " + dlg.toString());
      }
    }
  }

  public static String dialogsTableToString() {
    Map<DialogId, AbstractDialog> copyMap;
    // The copy is keyed by getDialogId(), so a dialog stored under several ids appears once;
    // formatting happens after the lock is released.
    synchronized(dialogsTable) {
      copyMap = new HashMap<DialogId,AbstractDialog>();
      for (Iterator itr = dialogsTable.values().iterator(); itr.hasNext(); ) {
        AbstractDialog dlg = (AbstractDialog)itr.next();
        copyMap.put(dlg.getDialogId(), dlg);
      }
    }

    StringBuffer sb = new StringBuffer();
    sb.append("~~~~~~~~~~~~~~~~~~~ dialogsTable size=").append(copyMap.size());
    sb.append("~~~~~~~~~~~~~~~~~~~~~\r\n");

    for (Iterator<AbstractDialog> itr = copyMap.values().iterator(); itr.hasNext(); ) {
      AbstractDialog dlg = itr.next();
      sb.append(dlg.getDialogId()).append(" --> ").append(dlg).append('\r').append('\n');
    }

    sb.append("~~~~~~~~~~~~~~~~~~~ end of dialogsTable ~~~~~~~~~~~~~~~~~~~~~~~\r\n");

    return sb.toString();
  }
}
