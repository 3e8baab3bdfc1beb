import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

public class RecordNameFilter implements RecordFilter {

  private String recordName = null;

  RecordNameFilter(String currentRecordName) {
    this.recordName = currentRecordName;
  }

  public boolean matches(byte[] candidateRecord) {

    String recName = null;
    boolean matched = false;

    // Read the record as UTF

    ByteArrayInputStream bais = new ByteArrayInputStream(candidateRecord);
    DataInputStream in = new DataInputStream(bais);
    try {
      // A record that is too short or not valid modified UTF-8 throws here. recName stays null and
      // the record does not match.
      recName = in.readUTF();
    } catch (IOException ie) {
    }

    // Check for a name match

    if (recName != null) {
      // A null filter name never matches, because equals(null) is false.
      if (recName.equals(recordName)) {
        matched = true;
      }
    }

    return matched;

  }

}
