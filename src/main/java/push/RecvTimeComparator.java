/*
 * Orders push records by receive time, newest first, for sorting the loaded list; equal times
 * compare as 0.
 */
package push;

import com.miterio.gcm.PushRecord;

import java.util.Comparator;

public class RecvTimeComparator implements Comparator {

	public RecvTimeComparator() {
	}

	/**
	 * Returns 1 when the first record is older, so later times sort earlier; for example, 200
	 * against 100 gives -1.
	 */
	public int compareRecords(PushRecord firstRecord, PushRecord secondRecord) {

		long firstRecvTime = firstRecord.getCreatedAt();
		long secondRecvTime = secondRecord.getCreatedAt();

	      if (firstRecvTime < secondRecvTime)
	          return 1;

	      if (firstRecvTime > secondRecvTime )
	          return -1;

	      return 0;
	}

	public int compare(Object first, Object second)
	{
	  PushRecord firstRecord = (PushRecord) first;
	  PushRecord secondRecord = (PushRecord) second;

	  return compareRecords(firstRecord, secondRecord);
	}

} //end class RecvTimeComparator
