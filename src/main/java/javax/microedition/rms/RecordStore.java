/*
 * Keeps a list of byte-array records in memory and mirrors it to one file through a
 * RandomAccessFile opened in "rwd" mode, so each write reaches the device synchronously. Opening
 * either writes an empty store to a new file or reads every record back from an existing one. Each
 * add or set then rewrites the whole list from offset zero. Record IDs are 1-based list positions.
 */
package javax.microedition.rms;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class RecordStore {
	private RandomAccessFile raf; 
	private List<byte[]> rec;
	
	/**
	 * Throws IOException when the file is missing and createIfNecessary is false; if loading
	 * fails, the handle is closed before the exception is rethrown.
	 */
	public RecordStore(String path, boolean createIfNecessary) throws IOException {
		File frs  = new File (path);
		rec = new ArrayList<byte[]>();
		if (!frs.exists()) {
			if (!createIfNecessary)
				throw new IOException();
			frs.createNewFile();
			raf = new RandomAccessFile(frs, "rwd");
			// Writes a record count of 0 so that a later open can read the header.
			flush();
		} else {
			raf = new RandomAccessFile(frs, "rwd");
			try {
				load(frs);
			} catch (IOException e) {
				raf.close();
				throw e;
			}
		}
	}
	
	public static RecordStore openRecordStore(String path, boolean createIfNecessary) throws IOException {
		return new RecordStore(path, createIfNecessary);
	}

	public static void deleteRecordStore(String recordStoreName) throws IOException {
		File frs = new File(recordStoreName);
		if (frs.exists() && !frs.delete()) {
			throw new IOException();
		}
	}
	
	synchronized public void closeRecordStore() throws IOException {
		raf.close();
		raf = null;
	} 

	synchronized public int addRecord(byte[] data, int offset, int numBytes) throws IOException {
		// The ID is taken before the add, so with 2 records the new one gets ID 3 at list index 2.
		int ret = getNextRecordID();
		rec.add(convertBytes(data, offset, numBytes));
		flush();
		return ret;
	}
	
	synchronized public int getNextRecordID() {
		return rec.size() + 1;
	}

	synchronized public int getNumRecords() {
		return rec.size();
	}

	synchronized public byte[] getRecord(int recordId) {
		// ID 1 maps to index 0, and IDs outside 1..size throw IndexOutOfBoundsException from the
		// list.
		return rec.get(recordId - 1);
	}
	
	synchronized public void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws IOException {
		rec.set(recordId - 1, convertBytes(newData, offset, numBytes));
		flush();
	}

	/**
	 * Copies numBytes starting at offset into a new array; a null input is kept as a null record,
	 * which flush writes as length -1.
	 */
	private byte[] convertBytes(byte[] arr, int offset, int numBytes) {
		if (arr == null) 
			return null;
		byte ret[] = new byte[numBytes];
		System.arraycopy(arr, offset, ret, 0, numBytes);
		return ret;
	}
	
	// File layout: record count, then per record its length (-1 for null) followed by its bytes.
	private void flush() throws IOException {
		// load reads only the stored count of records, so leftover bytes past the last record are
		// never read.
		raf.seek(0);
		raf.writeInt(rec.size());
		for (byte[] bArr : rec) {
			if (bArr == null) {
				raf.writeInt(-1);
			} else {
				raf.writeInt(bArr.length);
				raf.write(bArr, 0, bArr.length);
			}
		}
	}
	
	private void load(File f) throws IOException{
		// For example, a header of 2 followed by lengths 3 and -1 restores one 3-byte record and
		// one null record.
		int cnt= raf.readInt();
		for (int i= 0; i< cnt; i++) {
			int len= raf.readInt();
			if (len == -1) {
				rec.add(null);
				continue;
			}
			byte[] arr= new byte[len];
			raf.readFully(arr, 0, len);
			rec.add(arr);
		}
	}
}
