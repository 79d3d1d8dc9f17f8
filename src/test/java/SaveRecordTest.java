/*
 * Loads a record with a distinct byte pattern into a fresh MenuGameCanvas, saves it back into a
 * larger buffer and requires the same length and bytes, so a field written out of order or at a
 * different width shows up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The save record: saveState must write the fields in the order loadState reads them.
 */
public class SaveRecordTest {
  @Test
  public void aLoadedRecordIsSavedBackUnchanged() {
    // 7 + 1 + 1 + 9 + 164 = 182 bytes.
    byte[] record = new byte[7 + 1 + 1 + 9 + 41 * 4];
    for (int i = 0; i < record.length; i++) {
      // 7 is odd and the record is under 256 bytes, so every byte value differs and a shifted
      // field cannot match by chance.
      record[i] = (byte) (i * 7 + 3);
    }
    MenuGameCanvas game = new MenuGameCanvas();
    ByteStream in = new ByteStream();
    in.setBuffer(record, 0, record.length);
    game.loadState(0, in);
    assertEquals(record.length, in.getPosition());
    assertEquals(record[7], GameScreen.languageIndex);

    byte[] saved = new byte[1024];
    ByteStream out = new ByteStream();
    out.setBuffer(saved, 0, saved.length);
    game.saveState(0, out);
    assertEquals(record.length, out.getPosition());
    byte[] written = new byte[record.length];
    System.arraycopy(saved, 0, written, 0, written.length);
    assertArrayEquals(record, written);
  }
}
