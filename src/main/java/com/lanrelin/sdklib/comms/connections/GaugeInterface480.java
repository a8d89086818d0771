package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.comms.mablethorpe.BatchCalibrationEntry480;
import com.lanrelin.sdklib.comms.mablethorpe.BatchComms;
import com.lanrelin.sdklib.comms.mablethorpe.BatchDescriptor;
import com.lanrelin.sdklib.comms.mablethorpe.BatchEntry;
import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingEntry480;
import com.lanrelin.sdklib.comms.mablethorpe.OakhamStatsSet;
import com.lanrelin.sdklib.comms.mablethorpe.OakhamTriGloss;
import com.lanrelin.sdklib.comms.mablethorpe.RawComms;
import com.lanrelin.sdklib.comms.mablethorpe.RemoteComms;
import com.lanrelin.sdklib.comms.mablethorpe.Variable;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.AppearanceBatch;
import com.lanrelin.sdklib.data.batch.AppearanceCalibrationInfo;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.file.AppearanceBatchFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class GaugeInterface480 {
	/**
	 * Each scaler turns a gloss value into its REF column value, for readings and for limits
	 * alike. For example, a 60 gloss of 50.0 gives 50.0 * 0.1000560322 = 5.0028 in 60REF.
	 */
	private static final double REF20Scaler = 0.049078101;
	private static final double REF85Scaler = 0.6191482118;
	private static final double REF60Scaler = 0.1000560322;

	/**
	 * Positions in the gauge's mean, min, max and standard arrays. The first three also index the
	 * three-element column arrays in processEntry, so haze must stay at 3.
	 */
	private static final int ReadingIndex20 = 0;
	private static final int ReadingIndex60 = 1;
	private static final int ReadingIndex85 = 2;
	private static final int ReadingIndexHaze = 3;

	// Gauge values below this are treated as unset
	private static final float MinFloatCheck = -3.39E37F;

	/**
	 * This class is used to store progress of reading batches from the Lanrelin
	 * 480. It stores current status and lets the object resume where it left
	 * off.
	 * 
	 */
	public class ReadingProgress {
		/**
		 * Must be true before the first processEntry call so that the slot is opened and its
		 * statistics are read. processEntry clears it after the first block.
		 */
		private boolean mFirstEntry;
		/**
		 * Stays null until a calibration entry is seen. Readings that arrive before one are
		 * dropped.
		 */
		private BatchCalibrationEntry480 calibrationEntry;

		public boolean isFirstEntry() {
			return mFirstEntry;
		}

		public void setFirstEntry(boolean mFirstEntry) {
			this.mFirstEntry = mFirstEntry;
		}

		public BatchCalibrationEntry480 getCalibrationEntry() {
			return calibrationEntry;
		}

		public void setCalibrationEntry(BatchCalibrationEntry480 calibrationEntry) {
			this.calibrationEntry = calibrationEntry;
		}
	}

	private ArrayList<Variable> mVariables;

	private RawComms mRawComms;
	private RemoteComms mRemoteComms;
	private BatchComms mBatchComms;

	private DecimalFormat mDf = new DecimalFormat();
	private DecimalFormatSymbols mDfSymbols = new DecimalFormatSymbols();

	public GaugeInterface480(InputStream inputStream, OutputStream outputStream) {
		// Fixed separators keep number formatting the same whatever the default locale is.
		mDfSymbols.setDecimalSeparator('.');
		mDfSymbols.setGroupingSeparator(' ');
		mDf.setDecimalFormatSymbols(mDfSymbols);

		// Open the remote command link
		mRawComms = new RawComms(inputStream, outputStream);
		// Both links share one RawComms. The variable list is read only once, here, and every
		// later name lookup searches this cached list.
		mRemoteComms = new RemoteComms(mRawComms, (byte) 1);
		mRemoteComms.link();
		mVariables = mRemoteComms.getVariables();

		// Open the batch command link
		mBatchComms = new BatchComms(mRawComms, (byte) 0);
		mBatchComms.link();
	}

	/**
	 * Close any connections that the interface has with the gauge. There is one
	 * link for the remote command protocol and another for batching; both are
	 * closed before the raw connection is disconnected.
	 */
	public void close() {
		// Pauses of 250 ms come before and after closing the links. An interrupt only cuts a pause
		// short and is swallowed. Both links are closed before the raw connection is dropped.
		try {
			Thread.sleep(250);
		} catch (InterruptedException e) {
		}
		mRemoteComms.closeLink();
		mBatchComms.closeLink();
		try {
			Thread.sleep(250);
		} catch (InterruptedException e) {
		}
		mRawComms.disconnect();
	}

	/**
	 * Enable batch processing. This is needed before using batch processing to
	 * read batches from the gauge.
	 */
	public void enableBatching() {
		Variable vComms = getVariable(mVariables, "PC_COMMS");
		// PC_COMMS is read as a Byte. It is written only when it differs, so a gauge already in
		// batch mode gets no write.
		byte value = ((Byte) mRemoteComms.getVariable(vComms)).byteValue();
		if (value != 1) {
			mRemoteComms.setVariable(vComms, 1); // Set batch_mode
		}
	}

	/**
	 * Disable batch mode, so that live readings are not stored in batches.
	 */
	public void disableBatching() {
		Variable vComms = getVariable(mVariables, "PC_COMMS");
		byte value = ((Byte) mRemoteComms.getVariable(vComms)).byteValue();
		if (value != 0) {
			mRemoteComms.setVariable(vComms, 0); // Reset to single
													// reading mode
		}

		// Clear the last reading variable
		Variable vLastReading = getVariable(mVariables, "LAST_RDG");
		mRemoteComms.setVariable(vLastReading, 1);
	}

	/**
	 * Find a variable by searching using a name string.
	 * 
	 * @param variables
	 *            Variables to search.
	 * @param searchName
	 *            Variable name to find.
	 * @return Variable if one is found or null.
	 */
	private Variable getVariable(ArrayList<Variable> variables, String searchName) {
		// Look through the variables for the requested variable
		for (Variable v : variables) {
			// The match ignores case and the first match wins. Callers pass the result on without
			// a null check.
			if (v.getName().compareToIgnoreCase(searchName) == 0) {
				return v;
			}
		}

		// Failed to find the variable
		return null;
	}

	/**
	 * Returns basic details about the gauge (serial numbers).
	 * 
	 * @return Object containing details about the gauge.
	 */
	public GaugeConnectionDetails getGaugeDetails() {
		// Construct the data object
		GaugeConnectionDetails details = new GaugeConnectionDetails();
		Variable vSerial = getVariable(mVariables, "GAUGE_SERIAL");
		Variable vPCB = getVariable(mVariables, "PCB_SERIAL");
		details.setSupportsBatching(true);
		details.setSupportsLive(true);
		// Both serial variables are cast to String, so they must be string-typed on the gauge.
		details.setGaugeId((String) mRemoteComms.getVariable(vSerial));
		details.setGaugePCBId((String) mRemoteComms.getVariable(vPCB));
		return details;
	}

	/**
	 * If the gauge mode is set to batching already, this fetches a list of
	 * batches from the gauge.
	 * 
	 * @return List of batches on the gauge, sorted by slot. The readings of
	 *         each batch must be downloaded separately.
	 */
	public ArrayList<GaugeConnectionBatch> readBatchList() {
		// Create a batch list
		ArrayList<GaugeConnectionBatch> list = new ArrayList<GaugeConnectionBatch>();

		// Copy batches from the 480
		for (BatchDescriptor d : mBatchComms.getBatchList()) {
			// Create the generic version of the descriptor
			GaugeConnectionBatch batch = new GaugeConnectionBatch();
			batch.setName(d.getNameAsString());
			batch.setSlot(d.getBatch());
			// A file type with an empty name marks these as appearance batches.
			batch.setFileType(new AppearanceBatchFile(""));
			// requestBatchReadings casts this back to BatchDescriptor.
			batch.setData(d);

			// And add to the list
			list.add(batch);
		}

		// Sort the batches by slot
		Collections.sort(list, new CustomComparator());

		return list;
	}

	/**
	 * Reads back the last reading from the gauge.
	 * 
	 * @param mask
	 *            not used
	 * @param readings
	 *            list of readings added to
	 * @return <b>true</b> if valid reading, <b>false</b> if something went
	 *         wrong
	 */
	public boolean readReading(int mask, ArrayList<double[]> readings) {
		// Check if we have a valid reading
		Variable vLastReading = getVariable(mVariables, "LAST_RDG");
		// LAST_RDG holds back-to-back 52-byte records, one per reading. For example, 104 bytes
		// adds two rows.
		byte[] rawData = (byte[]) mRemoteComms.getVariable(vLastReading);
		if ((rawData != null) && (rawData.length > 0)) {
			int offset = 0;
			while (offset < rawData.length) {
				// Find the statistics for this reading
				OakhamTriGloss set = new OakhamTriGloss();
				set.setBytes(rawData, offset);

				// Add the readings to the reading list
				readings.add(new double[] { set.getMean()[ReadingIndex20], set.getMean()[ReadingIndex60],
						set.getMean()[ReadingIndex85], Double.NaN, Double.NaN, set.getMean()[ReadingIndexHaze],
						Double.NaN, set.getMean()[ReadingIndex20] * REF20Scaler,
						set.getMean()[ReadingIndex60] * REF60Scaler, set.getMean()[ReadingIndex85] * REF85Scaler,
						set.getCount() > 0 ? set.getMin()[ReadingIndex20] : Double.NaN,
						set.getCount() > 0 ? set.getMax()[ReadingIndex20] : Double.NaN,
						set.getCount() > 0 ? set.getMin()[ReadingIndex60] : Double.NaN,
						set.getCount() > 0 ? set.getMax()[ReadingIndex60] : Double.NaN,
						set.getCount() > 0 ? set.getMin()[ReadingIndex85] : Double.NaN,
						set.getCount() > 0 ? set.getMax()[ReadingIndex85] : Double.NaN,
						set.getCount() > 0 ? set.getMin()[ReadingIndex20] * REF20Scaler : Double.NaN,
						set.getCount() > 0 ? set.getMax()[ReadingIndex20] * REF20Scaler : Double.NaN,
						set.getCount() > 0 ? set.getMin()[ReadingIndex60] * REF60Scaler : Double.NaN,
						set.getCount() > 0 ? set.getMax()[ReadingIndex60] * REF60Scaler : Double.NaN,
						set.getCount() > 0 ? set.getMin()[ReadingIndex85] * REF85Scaler : Double.NaN,
						set.getCount() > 0 ? set.getMax()[ReadingIndex85] * REF85Scaler : Double.NaN,
						set.getCount() > 0 ? set.getMin()[ReadingIndexHaze] : Double.NaN,
						set.getCount() > 0 ? set.getMax()[ReadingIndexHaze] : Double.NaN, Double.NaN });

				// Move to the next reading
				offset += 52;
			}

			return true;
		}

		// Return false as no reading has been added
		return false;
	}

	/**
	 * Handles one block of entries per call and returns true while a block held entries. The
	 * caller repeats until false. The first call (progress.isFirstEntry()) opens the slot and
	 * applies the standard's limits.
	 */
	public boolean processEntry(int slot, ReadingProgress progress, AppearanceBatch batch, BatchComms comms) {

		// We are just about to start reading the batch, so we need to read
		// the statistics from the gauge and setup a batch to correspond
		// (limits from the standard)
		ArrayList<byte[]> entries;
		if (progress.isFirstEntry()) {
			// Open the batch on the gauge
			comms.open((short) slot);

			// Read the statistics of the batch
			byte[] stats = comms.getStats();

			// Assign the batch attributes (set to "no standard" if no standard
			// is associated with the batch)
			OakhamStatsSet statsSet = new OakhamStatsSet();
			statsSet.setBytes(stats);
			// Standard number 255 means no standard. The name is set empty and no limits are
			// touched.
			if (statsSet.getStandardNumber() == 255) {
				batch.setStandardName("");
			} else {
				batch.setStandardName(statsSet.getStandardName());

				int[] columnIndex = new int[3];
				columnIndex[ReadingIndex20] = batch.indexOfDataColumn("20GLOSS");
				columnIndex[ReadingIndex60] = batch.indexOfDataColumn("60GLOSS");
				columnIndex[ReadingIndex85] = batch.indexOfDataColumn("85GLOSS");

				int[] columnIndexRef = new int[3];
				columnIndexRef[ReadingIndex20] = batch.indexOfDataColumn("20REF");
				columnIndexRef[ReadingIndex60] = batch.indexOfDataColumn("60REF");
				columnIndexRef[ReadingIndex85] = batch.indexOfDataColumn("85REF");
				// REF limits are the gloss limits times the same scaler as the readings. A
				// disabled limit is NaN, and NaN times the factor stays NaN.
				double[] refFactor = new double[] { REF20Scaler, REF60Scaler, REF85Scaler };

				// Tri-Gloss columns (and refractive readings)
				for (int i = 0; i < 3; i++) {
					batch.setLimitEnabled(columnIndex[i], Batch.BatchLimitTypes.HIGH_LIMIT,
							isGaugeValueEnabled(statsSet.getStandardHigh()[i]));
					batch.setLimitEnabled(columnIndexRef[i], Batch.BatchLimitTypes.HIGH_LIMIT,
							isGaugeValueEnabled(statsSet.getStandardHigh()[i]));
					batch.setLimitValue(columnIndex[i], Batch.BatchLimitTypes.HIGH_LIMIT,
							fromGaugeFloat(statsSet.getStandardHigh()[i]));
					batch.setLimitValue(columnIndexRef[i], Batch.BatchLimitTypes.HIGH_LIMIT,
							(fromGaugeFloat(statsSet.getStandardHigh()[i])) * refFactor[i]);

					batch.setLimitEnabled(columnIndex[i], Batch.BatchLimitTypes.LOW_LIMIT,
							isGaugeValueEnabled(statsSet.getStandardMin()[i]));
					batch.setLimitEnabled(columnIndexRef[i], Batch.BatchLimitTypes.LOW_LIMIT,
							isGaugeValueEnabled(statsSet.getStandardMin()[i]));
					batch.setLimitValue(columnIndex[i], Batch.BatchLimitTypes.LOW_LIMIT,
							fromGaugeFloat(statsSet.getStandardMin()[i]));
					batch.setLimitValue(columnIndexRef[i], Batch.BatchLimitTypes.LOW_LIMIT,
							(fromGaugeFloat(statsSet.getStandardMin()[i])) * refFactor[i]);

					batch.setLimitEnabled(columnIndex[i], Batch.BatchLimitTypes.NOMINAL_LIMIT,
							isGaugeValueEnabled(statsSet.getStandardNominal()[i]));
					batch.setLimitEnabled(columnIndexRef[i], Batch.BatchLimitTypes.NOMINAL_LIMIT,
							isGaugeValueEnabled(statsSet.getStandardNominal()[i]));
					batch.setLimitValue(columnIndex[i], Batch.BatchLimitTypes.NOMINAL_LIMIT,
							fromGaugeFloat(statsSet.getStandardNominal()[i]));
					batch.setLimitValue(columnIndexRef[i], Batch.BatchLimitTypes.NOMINAL_LIMIT,
							(fromGaugeFloat(statsSet.getStandardNominal()[i])) * refFactor[i]);
				}

				// Haze column
				int column = batch.indexOfDataColumn("HAZE");
				batch.setLimitEnabled(column, Batch.BatchLimitTypes.HIGH_LIMIT,
						isGaugeValueEnabled(statsSet.getStandardHigh()[ReadingIndexHaze]));
				batch.setLimitValue(column, Batch.BatchLimitTypes.HIGH_LIMIT,
						fromGaugeFloat(statsSet.getStandardHigh()[ReadingIndexHaze]));
				batch.setLimitEnabled(column, Batch.BatchLimitTypes.LOW_LIMIT,
						isGaugeValueEnabled(statsSet.getStandardMin()[ReadingIndexHaze]));
				batch.setLimitValue(column, Batch.BatchLimitTypes.LOW_LIMIT,
						fromGaugeFloat(statsSet.getStandardMin()[ReadingIndexHaze]));
				batch.setLimitEnabled(column, Batch.BatchLimitTypes.NOMINAL_LIMIT,
						isGaugeValueEnabled(statsSet.getStandardNominal()[ReadingIndexHaze]));
				batch.setLimitValue(column, Batch.BatchLimitTypes.NOMINAL_LIMIT,
						fromGaugeFloat(statsSet.getStandardNominal()[ReadingIndexHaze]));
			}

			// Read the first of the batch entries
			entries = comms.getFirstEntries();
			// Later calls fetch with getNextEntries instead of reopening the batch.
			progress.setFirstEntry(false);

			// Make sure that no columns are displayed
			batch.setVisibleColumns(new String[] {});
		} else {
			// Get the next set of entries
			entries = comms.getNextEntries();
		}

		// Process the entries that were read (if any)
		if ((entries != null) && (entries.size() != 0)) {
			// Add each entry to the batch
			for (byte[] rawData : entries) {
				// Work out the entry type
				BatchEntry entry = new BatchEntry();
				entry.setBytes(rawData);

				// A first marker byte of 0xa5 or 0x05 marks a record. Bit 0x02 of the second byte
				// makes it a calibration entry. Entries with any other first byte are skipped.
				if (((entry.getMarker()[0] == (byte) 0xa5) || (entry.getMarker()[0] == (byte) 0x05))
						&& ((entry.getMarker()[1] & 0x02) != 0)) {
					// Calibration entry; following readings are stored against it
					BatchCalibrationEntry480 calEntry = new BatchCalibrationEntry480();
					calEntry.setBytes(rawData);

					// Construct the calibration entry
					AppearanceCalibrationInfo cal = new AppearanceCalibrationInfo();
					// Entry time is in seconds, and Date takes milliseconds.
					Date dt = new Date(calEntry.getTime() * 1000L);
					cal.setSerial(calEntry.getTileIdent());
					cal.setDateAsDate(dt);
					// A calibration with no tile identifier is stored disabled.
					cal.setEnabled(!"".equals(calEntry.getTileIdent()));
					cal.setReference20(calEntry.getValues()[ReadingIndex20]);
					cal.setReference60(calEntry.getValues()[ReadingIndex60]);
					cal.setReference85(calEntry.getValues()[ReadingIndex85]);
					cal.setError20(calEntry.getDiscrepancies()[ReadingIndex20]);
					cal.setError60(calEntry.getDiscrepancies()[ReadingIndex60]);
					cal.setError85(calEntry.getDiscrepancies()[ReadingIndex85]);
					// A later calibration entry replaces both the batch's calibration info and the
					// one kept in progress.
					batch.setCalibrationInfo(cal);
					progress.setCalibrationEntry(calEntry);
				} else if ((entry.getMarker()[0] == (byte) 0xa5) || (entry.getMarker()[0] == (byte) 0x05)) {
					// The calibration entry has already been received
					if (progress.getCalibrationEntry() != null) {
						// Get the reading
						BatchReadingEntry480 readingEntry = new BatchReadingEntry480();
						readingEntry.setBytes(rawData);

						Date dt = new Date(readingEntry.getTime() * 1000L);
						int readingMask = NativeReading.READING_MASK_GAUGE_EXCLUDED;
						// This branch is reached only for 0x05 or 0xa5. 0x05 readings are kept but
						// masked as excluded by the gauge, and 0xa5 readings are included.
						if (entry.getMarker()[0] != 0x05) {
							readingMask = NativeReading.READING_MASK_INCLUDED;
						}

						double[] tmp = new double[] { readingEntry.getMean()[ReadingIndex20],
								readingEntry.getMean()[ReadingIndex60], readingEntry.getMean()[ReadingIndex85],
								Double.NaN, Double.NaN, readingEntry.getMean()[ReadingIndexHaze], Double.NaN,
								readingEntry.getMean()[ReadingIndex20] * REF20Scaler,
								readingEntry.getMean()[ReadingIndex60] * REF60Scaler,
								readingEntry.getMean()[ReadingIndex85] * REF85Scaler,
								readingEntry.getCount() > 0 ? readingEntry.getMin()[ReadingIndex20] : Double.NaN,
								readingEntry.getCount() > 0 ? readingEntry.getMax()[ReadingIndex20] : Double.NaN,
								readingEntry.getCount() > 0 ? readingEntry.getMin()[ReadingIndex60] : Double.NaN,
								readingEntry.getCount() > 0 ? readingEntry.getMax()[ReadingIndex60] : Double.NaN,
								readingEntry.getCount() > 0 ? readingEntry.getMin()[ReadingIndex85] : Double.NaN,
								readingEntry.getCount() > 0 ? readingEntry.getMax()[ReadingIndex85] : Double.NaN,
								readingEntry.getCount() > 0 ? readingEntry.getMin()[ReadingIndex20] * REF20Scaler
										: Double.NaN,
								readingEntry.getCount() > 0 ? readingEntry.getMax()[ReadingIndex20] * REF20Scaler
										: Double.NaN,
								readingEntry.getCount() > 0 ? readingEntry.getMin()[ReadingIndex60] * REF60Scaler
										: Double.NaN,
								readingEntry.getCount() > 0 ? readingEntry.getMax()[ReadingIndex60] * REF60Scaler
										: Double.NaN,
								readingEntry.getCount() > 0 ? readingEntry.getMin()[ReadingIndex85] * REF85Scaler
										: Double.NaN,
								readingEntry.getCount() > 0 ? readingEntry.getMax()[ReadingIndex85] * REF85Scaler
										: Double.NaN,
								readingEntry.getCount() > 0 ? readingEntry.getMin()[ReadingIndexHaze] : Double.NaN,
								readingEntry.getCount() > 0 ? readingEntry.getMax()[ReadingIndexHaze] : Double.NaN,
								Double.NaN };
						// The same array is added as a reading and then used to update the column
						// values.
						batch.addReading(dt, tmp, readingMask, null);
						batch.updateColumnsForReading(tmp);
					}
				}
			}
			return true;
		} else {
			// There were no entries read
			return false;
		}
	}

	/***
	 * Request the current batch readings
	 * 
	 * @param batch
	 *            Current batch
	 * @param appearanceBatch
	 *            Batch the readings are added to
	 * @throws InterruptedException
	 */
	public void requestBatchReadings(GaugeConnectionBatch batch, AppearanceBatch appearanceBatch)
			throws InterruptedException {
		// Read the batch
		ReadingProgress progress = new ReadingProgress();
		// A fresh progress object makes every call reopen the slot and reread its statistics, so
		// reading a batch twice adds its readings twice to the same AppearanceBatch.
		progress.setFirstEntry(true);
		BatchDescriptor d = (BatchDescriptor) batch.getData();
		// Widened to long before multiplying, so the millisecond value cannot overflow int. For
		// example, 2,000,000,000 s becomes 2,000,000,000,000 ms.
		appearanceBatch.setCreatedDate(new Date((long) d.getCreated() * 1000));
		appearanceBatch.setOffset(0, 0.0);
		// Loops until a fetch returns no entries.
		while (processEntry(batch.getSlot(), progress, appearanceBatch, mBatchComms)) {
			// this method will block while data is pulled off
			Thread.sleep(0);
		}
	}

	// Comparator to sort batches by slot
	public class CustomComparator implements Comparator<GaugeConnectionBatch> {
		@Override
		public int compare(GaugeConnectionBatch o1, GaugeConnectionBatch o2) {
			// Compares explicitly rather than subtracting, so large slot values cannot overflow
			// the result.
			return ((o1.getSlot() > o2.getSlot()) ? 1 : ((o1.getSlot() < o2.getSlot()) ? -1 : 0));
		}
	}

	private boolean isGaugeValueEnabled(float val) {
		// NaN fails this comparison, so a NaN gauge value counts as enabled.
		if (val < MinFloatCheck) {
			return false;
		}
		return true;
	}

	private double fromGaugeFloat(float val) {
		// Values below the threshold become NaN, so a disabled limit carries no number. NaN itself
		// passes through unchanged.
		if (val < MinFloatCheck) {
			return Double.NaN;
		}
		return val;
	}
}
