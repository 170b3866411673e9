/*
 * Keeps a start point, a verification code, a create time and, when a MIDlet is given, a wrapper
 * name and time as record 1 of an RMS store named by the RMS property. create picks a subclass by
 * type. It then either seeds a fresh store through initRecord or reads the stored values back
 * through loadRecord. serialize fixes the byte order that loadRecord reads back, and saveRecord
 * overwrites record 1 with it.
 */
package cn.renrotro.j2me.code;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class Record {

    private MIDlet midlet;
    private String recordStoreName;
    private int startPoint;
    private int verificationCode;
    private long createTime;
    /**
     * Default wrapper name, replaced by the wrapperKey app property on init and by the stored
     * value on load.
     */
    protected String wrapperName = "R_T";
    protected long wrapperTime = 0;

    public abstract boolean isExpired();

    /**
     * Seeds fields from resource properties and appends them, so the store must be empty for the
     * data to land at ID 1.
     */
    protected void initRecord(RecordStore rs, MIDlet midlet) {
        this.midlet = midlet;
        this.startPoint = Integer.parseInt(ResourceManager.getProperty("STARTPOINT"));
        this.verificationCode = Integer.parseInt(ResourceManager.getProperty("VERIFICATIONCODE"));
        this.createTime = Long.parseLong(ResourceManager.getProperty("CREATETIME"));
        // A CREATETIME of 0 means the current time is used instead.
        this.createTime = this.createTime == 0 ? System.currentTimeMillis() : this.createTime;
        if(midlet != null) {
			if(midlet.getAppProperty("wrapperKey")!=null
					&& !midlet.getAppProperty("wrapperKey").equals("")) {
				String wrapperKey = midlet.getAppProperty("wrapperKey");
				// wrapperKey is split on underscores as name_time, so "abc_5" gives wrapperName
				// "abc" and wrapperTime 5.
				this.wrapperName = StrUtil.split(wrapperKey, "_")[0];
				this.wrapperTime = Long.parseLong(StrUtil.split(wrapperKey, "_")[1]);
			} else {
				// Without a non-empty wrapperKey, the create time is forced to 0 whatever
				// CREATETIME held.
				this.createTime = 0;
			}
		}
        byte[] data = serialize();

        try {
            rs.addRecord(data, 0, data.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void loadRecord(RecordStore rs, MIDlet midlet) {
        this.midlet = midlet;
		// These locals hold the wrapperKey from the current descriptor so they can be compared
		// with the stored values below; their default name differs from the field's default.
		String wrapperName = "R_define";
		long wrapperTime = 0;
		if(midlet != null) {
			if(midlet.getAppProperty("wrapperKey")!=null
					&& !midlet.getAppProperty("wrapperKey").equals("")) {
				String wrapperKey = midlet.getAppProperty("wrapperKey");
				wrapperName = StrUtil.split(wrapperKey, "_")[0];
				wrapperTime = Long.parseLong(StrUtil.split(wrapperKey, "_")[1]);
			} else {
				this.createTime = 0;
			}
		}
        final Assets bas = new Assets();
        DataInputStream dis = null;

        try {
            // ID 1 is the record initRecord added to the fresh store.
            final byte[] data = rs.getRecord(1);
            dis = bas.openInput(data);
            startPoint = dis.readInt();
            this.verificationCode = dis.readInt();
            this.createTime = dis.readLong();
			if(midlet != null) {
				// Read only when a MIDlet is given, because serialize writes these two fields
				// under the same condition.
				this.wrapperName = dis.readUTF();
				this.wrapperTime = dis.readLong();
				// A newer wrapper key restarts the create time
				if(wrapperName.equals(this.wrapperName) && (wrapperTime>this.wrapperTime)) {
					this.createTime = System.currentTimeMillis();
					this.wrapperTime = wrapperTime;
				}
				dis.close();
				// Writes back the wrapper fields and create time, which the check above may have
				// updated.
				this.saveRecord();
			}
            System.out.println("load point:" + startPoint);
            System.out.println("load verificationCode:" + verificationCode);
            System.out.println("load createTime:" + StrUtil.formatDate(new Date(this.createTime)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Field order here must match the reads in loadRecord; on a write failure before toByteArray,
     * null is returned.
     */
    private byte[] serialize() {
        final RecordBuffer rb = new RecordBuffer();
        byte[] data = null;
        DataOutputStream dos = null;

        try {
            dos = rb.openOutput();
            dos.writeInt(startPoint);
            dos.writeInt(this.verificationCode);
            dos.writeLong(this.createTime);
			if(midlet != null) {
				dos.writeUTF(wrapperName);
				dos.writeLong(wrapperTime);
			}
            data = rb.toByteArray();

            dos.close();
            rb.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public void saveRecord() {
        // The store is opened by name on each save and closed after record 1 is replaced.
        final RecordStore rs = RecordStores.openStore(this.getRecordStoreName());
        final byte[] data = serialize();
        try {
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Record create(String type, MIDlet midlet) {
        Record record = null;
        // Matching is case-insensitive through toUpperCase, so "point" also selects PointRecord.
        if (type.toUpperCase().equals("POINT")) {
            record = new PointRecord();
        }
        if (type.toUpperCase().equals("VERIFICATIONCODE")) {
            record = new VerificationRecord();
        }
        if (type.toUpperCase().equals("DATETIME")) {
            record = new ExpirationCheck();
        }
        record.setRecordStoreName(ResourceManager.getProperty("RMS"));
        final RecordStore rs = RecordStores.openStore(record.getRecordStoreName());
        try {
            // A next ID of 1 means no record was ever added, so the store is new and gets
            // initialized; otherwise record 1 is loaded.
            if (rs.getNextRecordID() == 1) {
                record.initRecord(rs, midlet);
            } else {
                record.loadRecord(rs, midlet);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return record;
    }

    public String getRecordStoreName() {
        return recordStoreName;
    }

    public void setRecordStoreName(String recordStoreName) {
        this.recordStoreName = recordStoreName;
    }

    public int getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(int startPoint) {
        this.startPoint = startPoint;
    }

    public int getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(int verificationCode) {
        this.verificationCode = verificationCode;
    }

    public long getCreateTime() {
        return this.createTime;
    }
}
