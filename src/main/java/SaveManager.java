/*
 * Saves and restores four byte fields of game progress in a single record of a named RMS record
 * store, and can delete that store. save writes level, health, power and the completion flag in
 * that order as record 1, and load reads them back in the same order; deleteSave removes the whole
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 保存レコードの管理とゲーム設定の永続化を処理です。
 */
public final class SaveManager {

    /**
     * Every method reassigns this field and closes the store again before it returns.
     */
    private RecordStore recordStore = null;
    // 保存レコードを保持するレコードストアです。

    public final void save() {
        // 現在のゲーム状態を永続化保存用に平坦化します。
        try {
            recordStore = RecordStore.openRecordStore("AlexiaTheGreat", true);
        } catch (Exception exception) {
        }

        ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(bytesOutputStream);

        try {
            // writeByte keeps only the low eight bits and readByte sign-extends them, so each
            // field survives the round trip only for values from -128 to 127.
            outputStream.writeByte(PlayScreen.level);
            outputStream.writeByte(PlayScreen.playerHealth);
            outputStream.writeByte(PlayScreen.power);
            outputStream.writeByte(GameState.ui.gameCompleted);

            byte[] saveData = bytesOutputStream.toByteArray();
            // The store holds one record: the first save adds it, and the store numbers it 1, and
            // later saves overwrite record 1.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(saveData, 0, saveData.length);
            } else {
                recordStore.setRecord(1, saveData, 0, saveData.length);
            }
        } catch (Exception exception) {
            System.out.println("writeRecord" + exception);
        } finally {
            try {
                bytesOutputStream.close();
                outputStream.close();
                recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
        }
    }

    public final void load() {
        // 保存済みレコードを読み込み、可能な場合は復元します。
        System.out.println("read record");
        // The stream wraps this buffer before getRecord fills it; ByteArrayInputStream reads from
        // the array itself, so readByte returns the record's bytes.
        byte[] readBuffer = new byte[30];

        try {
            recordStore = RecordStore.openRecordStore("AlexiaTheGreat", false);
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }

        ByteArrayInputStream bytesInputStream = new ByteArrayInputStream(readBuffer);
        DataInputStream inputStream = new DataInputStream(bytesInputStream);

        try {
            recordStore = RecordStore.openRecordStore("AlexiaTheGreat", false);
            // MenuScreen.subState receives the record count.
            MenuScreen.subState = recordStore.getNumRecords();
            recordStore.getRecord(1, readBuffer, 0);

            // Saved values are applied only while gameCompleted is below 1; otherwise the record
            // is read and then ignored.
            if (GameState.ui.gameCompleted < 1) {
                PlayScreen.level = inputStream.readByte();
                PlayScreen.playerHealth = inputStream.readByte();
                PlayScreen.power = inputStream.readByte();
                GameState.ui.gameCompleted = inputStream.readByte();
            }
        } catch (Exception exception) {
        } finally {
            try {
                bytesInputStream.close();
                inputStream.close();
                recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
        }
    }

    public final void deleteSave() {
        // 保存済みゲームデータと記録データを削除します。
        try {
            recordStore = RecordStore.openRecordStore("AlexiaTheGreat", false);
            // An empty store is left in place; a store is deleted only when it holds a record.
            if (recordStore.getNumRecords() <= 0) {
                recordStore.closeRecordStore();
                return;
            }
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore("AlexiaTheGreat");
        } catch (Exception exception) {
            System.out.println("Exception   " + exception);
        }
    }
}
