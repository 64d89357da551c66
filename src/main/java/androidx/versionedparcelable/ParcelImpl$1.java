/*
 * Serves as one Parcelable.Creator for twelve types, with the classId fixed at construction
 * choosing which type both methods build. createFromParcel either reads a type's fields straight
 * from the parcel in a fixed order or passes the parcel to that type's own constructor. newArray
 * allocates an array of the same type. Both switches must map each id to the same class: ids 0 to
 * 10 name one type each, and any other id falls to StaggeredGridLayoutManager$SavedState.
 */
package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.media3.extractor.metadata.mp4.SlowMotionData$Segment;
import androidx.media3.extractor.metadata.mp4.SmtaMetadataEntry;
import androidx.media3.extractor.metadata.scte35.PrivateCommand;
import androidx.media3.extractor.metadata.scte35.SpliceInsertCommand;
import androidx.media3.extractor.metadata.scte35.SpliceNullCommand;
import androidx.media3.extractor.metadata.scte35.SpliceScheduleCommand;
import androidx.media3.extractor.metadata.scte35.TimeSignalCommand;
import androidx.media3.extractor.metadata.vorbis.VorbisComment;
import androidx.recyclerview.widget.LinearLayoutManager$SavedState;
import androidx.recyclerview.widget.StaggeredGridLayoutManager$LazySpanLookup$FullSpanItem;
import androidx.recyclerview.widget.StaggeredGridLayoutManager$SavedState;

/** Shared Parcelable creator; classId selects which class is created. */
public final class ParcelImpl$1 implements Parcelable.Creator {

  /**
   * Fixed per instance and used to route every call, so one instance serves exactly one type.
   */
  public final int classId;

  public ParcelImpl$1(int i) {
    this.classId = i;
  }

  @Override
  public final Object createFromParcel(Parcel parcel) {
    // Only case 9 and the default branch use this for their last boolean. Each call returns from a
    // single branch, so it always starts false.
    boolean flag = false;
    switch (this.classId) {
      case 0:
        return new ParcelImpl(parcel);
      case 1:
        // Fields are read in wire order, two longs then an int, and passed to the constructor in
        // its own order with the int first. Swapping the reads would mix up the values.
        long readLong = parcel.readLong();
        long readLong2 = parcel.readLong();
        int readInt = parcel.readInt();
        return new SlowMotionData$Segment(readInt, readLong, readLong2);
      case 2:
        return new SmtaMetadataEntry(parcel);
      case 3:
        return new PrivateCommand(parcel);
      case 4:
        return new SpliceInsertCommand(parcel);
      case 5:
        return new SpliceNullCommand();
      case 6:
        return new SpliceScheduleCommand(parcel);
      case 7:
        // Java evaluates arguments left to right, so the first long read becomes the first
        // constructor argument.
        return new TimeSignalCommand(parcel.readLong(), parcel.readLong());
      case 8:
        return new VorbisComment(parcel);
      case 9:
        LinearLayoutManager$SavedState savedState = new LinearLayoutManager$SavedState();
        savedState.mAnchorPosition = parcel.readInt();
        savedState.mAnchorOffset = parcel.readInt();
        // Booleans travel as ints, and only 1 gives true; 0 or any other value gives false.
        if (parcel.readInt() == 1) {
          flag = true;
        }
        savedState.mAnchorLayoutFromEnd = flag;
        return savedState;
      case 10:
        StaggeredGridLayoutManager$LazySpanLookup$FullSpanItem fullSpanItem =
            new StaggeredGridLayoutManager$LazySpanLookup$FullSpanItem();
        fullSpanItem.mPosition = parcel.readInt();
        fullSpanItem.mGapDir = parcel.readInt();
        fullSpanItem.mHasUnwantedGapAfter = parcel.readInt() == 1;
        int readInt2 = parcel.readInt();
        // A count of zero or less leaves mGapPerSpan unassigned. For a positive count,
        // readIntArray needs the array sized exactly to the written count.
        if (readInt2 > 0) {
          int[] gapPerSpan = new int[readInt2];
          fullSpanItem.mGapPerSpan = gapPerSpan;
          parcel.readIntArray(gapPerSpan);
        }
        return fullSpanItem;
      default:
        StaggeredGridLayoutManager$SavedState savedState2 = new StaggeredGridLayoutManager$SavedState();
        savedState2.mAnchorPosition = parcel.readInt();
        savedState2.mVisibleAnchorPosition = parcel.readInt();
        int readInt3 = parcel.readInt();
        // The size is stored even when it is zero or negative, but an array is allocated and
        // filled only for a positive size.
        savedState2.mSpanOffsetsSize = readInt3;
        if (readInt3 > 0) {
          int[] spanOffsets = new int[readInt3];
          savedState2.mSpanOffsets = spanOffsets;
          parcel.readIntArray(spanOffsets);
        }
        int readInt4 = parcel.readInt();
        savedState2.mSpanLookupSize = readInt4;
        if (readInt4 > 0) {
          int[] spanLookup = new int[readInt4];
          savedState2.mSpanLookup = spanLookup;
          parcel.readIntArray(spanLookup);
        }
        savedState2.mReverseLayout = parcel.readInt() == 1;
        savedState2.mAnchorLayoutFromEnd = parcel.readInt() == 1;
        if (parcel.readInt() == 1) {
          flag = true;
        }
        savedState2.mLastLayoutRTL = flag;
        // Read with FullSpanItem's class loader so the list's parcelled elements can be rebuilt as
        // FullSpanItem objects.
        savedState2.mFullSpanItems = parcel.readArrayList(
            StaggeredGridLayoutManager$LazySpanLookup$FullSpanItem.class.getClassLoader());
        return savedState2;
    }
  }

  @Override
  public final Object[] newArray(int i) {
    // Must mirror the createFromParcel switch, including its default, so arrays match the objects
    // this creator builds.
    switch (this.classId) {
      case 0:
        return new ParcelImpl[i];
      case 1:
        return new SlowMotionData$Segment[i];
      case 2:
        return new SmtaMetadataEntry[i];
      case 3:
        return new PrivateCommand[i];
      case 4:
        return new SpliceInsertCommand[i];
      case 5:
        return new SpliceNullCommand[i];
      case 6:
        return new SpliceScheduleCommand[i];
      case 7:
        return new TimeSignalCommand[i];
      case 8:
        return new VorbisComment[i];
      case 9:
        return new LinearLayoutManager$SavedState[i];
      case 10:
        return new StaggeredGridLayoutManager$LazySpanLookup$FullSpanItem[i];
      default:
        return new StaggeredGridLayoutManager$SavedState[i];
    }
  }
}
