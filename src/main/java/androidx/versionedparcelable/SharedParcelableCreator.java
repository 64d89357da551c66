/*
 * Serves as one Parcelable.Creator for eleven types, with the classId fixed at construction
 * choosing which type both methods build. createFromParcel either reads a type's fields straight
 * from the parcel in a fixed order and passes them to that type's public constructor, or hands the
 * parcel to that type's own constructor or public CREATOR. newArray allocates an array of the same
 * type. Both switches must map each id to the same class: ids 0 to 9 name one type each, and any
 * other id falls to StaggeredGridLayoutManager.SavedState.
 */
package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.media3.extractor.metadata.mp4.SlowMotionData;
import androidx.media3.extractor.metadata.mp4.SmtaMetadataEntry;
import androidx.media3.extractor.metadata.scte35.PrivateCommand;
import androidx.media3.extractor.metadata.scte35.SpliceInsertCommand;
import androidx.media3.extractor.metadata.scte35.SpliceNullCommand;
import androidx.media3.extractor.metadata.scte35.SpliceScheduleCommand;
import androidx.media3.extractor.metadata.scte35.TimeSignalCommand;
import androidx.media3.extractor.metadata.vorbis.VorbisComment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/** Shared Parcelable creator; classId selects which class is created. */
public final class SharedParcelableCreator implements Parcelable.Creator {

  /**
   * Fixed per instance and used to route every call, so one instance serves exactly one type.
   */
  public final int classId;

  public SharedParcelableCreator(int i) {
    this.classId = i;
  }

  @Override
  public final Object createFromParcel(Parcel parcel) {
    switch (this.classId) {
      case 0:
        return new ParcelImpl(parcel);
      case 1:
        // Fields are read in wire order, two longs then an int, which is also the constructor's
        // order. Swapping the reads would mix up the values.
        return new SlowMotionData.Segment(parcel.readLong(), parcel.readLong(), parcel.readInt());
      case 2:
        return SmtaMetadataEntry.CREATOR.createFromParcel(parcel);
      case 3:
        return PrivateCommand.CREATOR.createFromParcel(parcel);
      case 4:
        return SpliceInsertCommand.CREATOR.createFromParcel(parcel);
      case 5:
        return new SpliceNullCommand();
      case 6:
        return SpliceScheduleCommand.CREATOR.createFromParcel(parcel);
      case 7:
        return TimeSignalCommand.CREATOR.createFromParcel(parcel);
      case 8:
        return VorbisComment.CREATOR.createFromParcel(parcel);
      case 9:
        return LinearLayoutManager.SavedState.CREATOR.createFromParcel(parcel);
      default:
        return StaggeredGridLayoutManager.SavedState.CREATOR.createFromParcel(parcel);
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
        return new SlowMotionData.Segment[i];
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
        return new LinearLayoutManager.SavedState[i];
      default:
        return new StaggeredGridLayoutManager.SavedState[i];
    }
  }
}
