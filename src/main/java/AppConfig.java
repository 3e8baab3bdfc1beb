import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class AppConfig {
  public int mode;
  public boolean enabled = true;
  public Displayable returnScreen;
  public boolean activated;
  public String message = "";
  public String url;
  public String channelUrl;
  public String channelId;
  public boolean countStats = false;
  public boolean debug = false;
  public String successKey = "act_ok";
  public String failKey = "act_free";
  public String saveKey = "act_report";
  public Settings settings = new Settings("playact");

  /**
   * GameCanvas.getInstance() must already be set up, since the activation properties are read from
   * it here.
   */
  public AppConfig() {
    GameCanvas app = GameCanvas.getInstance();
    url = app.getAppProperty("Act-Url");
    channelUrl = app.getAppProperty("Act-Channel-Url");
    channelId = app.getAppProperty("Act-Channel-Id");
  }

  public void setChannelId(String channelId) {
    this.channelId = channelId;
  }

  public String readStatus(String key) {
    return settings.readEntry(key);
  }

  /**
   * The entry is stored whatever the flag says. Logging needs both this flag and the debug field
   * to be true.
   */
  public void record(String key, String value, boolean debug) {
    settings.saveEntry(key, value);
    if (debug) {
      log(new StringBuffer().append("record ").append(key).append("=").append(value).toString());
    }
  }

  public void clearState() {
    activated = false;
    message = "";
  }

  /**
   * This only closes the record store, since saveEntry has already written each entry. The next
   * access reopens the store.
   */
  public void saveState() {
    settings.close();
  }

  public String getMessage() {
    return message;
  }

  public void log(String s) {
    if (debug) {
      System.out.println(s);
    }
  }

  /**
   * Key/value entries in one RMS record store. Each key has one record holding the key and then
   * the value, both written with writeUTF.
   */
  public static class Settings {
    private String name;
    private RecordStore store;

    Settings(String name) {
      this.name = name;
    }

    /**
     * Opens the store on first use and creates it if it is missing. The handle is kept until
     * close().
     */
    private RecordStore open() throws Exception {
      if (store == null) {
        store = RecordStore.openRecordStore(name, true);
      }
      return store;
    }

    private int findRecord(String key) throws Exception {
      // Gives the id of the first record the filter matches, or -1. The enumeration is destroyed
      // even if the read throws.
      RecordEnumeration e = open().enumerateRecords(new RecordNameFilter(key), null, false);
      try {
        return e.hasNextElement() ? e.nextRecordId() : -1;
      } finally {
        e.destroy();
      }
    }

    /**
     * Returns "" both for a missing key and for any read error. The stored key is skipped so that
     * only the value is returned.
     */
    public String readEntry(String key) {
      try {
        int id = findRecord(key);
        if (id == -1) {
          return "";
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(open().getRecord(id)));
        in.readUTF();
        return in.readUTF();
      } catch (Exception e) {
        return "";
      }
    }

    public void saveEntry(String key, String value) {
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(key);
        out.writeUTF(value);
        byte[] data = bytes.toByteArray();
        // An existing key is overwritten in place, so each key keeps a single record. Errors are
        // printed and then dropped.
        int id = findRecord(key);
        if (id == -1) {
          open().addRecord(data, 0, data.length);
        } else {
          open().setRecord(id, data, 0, data.length);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void deleteEntry(String key) throws Exception {
      int id = findRecord(key);
      if (id != -1) {
        open().deleteRecord(id);
      }
    }

    public void close() {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (Exception e) {
      }
      // Cleared even if closing threw, so open() gets a fresh handle next time.
      store = null;
    }
  }
}
