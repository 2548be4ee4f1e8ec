/*
 * Carries the picker settings between activities as a Parcelable. writeToParcel flattens the
 * fields, and CREATOR rebuilds an instance through the Parcel constructor, which calls
 * readFromParcel. The fields start with defaults that apply when a caller sets nothing, and
 * SelectorActivity reads them to configure its fragment and the submit button label.
 */
package com.elsarix.extension.camerarollextended.controller;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class BrowseOptions implements Parcelable
{
    public int         maximumCount             = 0;
    public int         minimumCount             = 0;
    public boolean     autoCloseOnCountReached  = false;
    public String      type                     = "";
    public boolean     autoLoadBitmapData       = false;
    public String      autoLoadType             = "";
    public String      title                    = "Select Picture";
    public boolean     useNativePicker          = true;
    /**
     * In submitLabel, %count is replaced with countLabel once %selected and %total have been
     * filled in, or with nothing when no item is selected.
     */
    public String      submitLabel              = "Done%count";
    public String      countLabel               = " (%selected)";

    public BrowseOptions()
    {

    }


    public BrowseOptions( Parcel source )
    {
        readFromParcel(source);
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // The write order must match readFromParcel exactly.
        dest.writeInt(maximumCount);
        dest.writeInt(minimumCount);
        // Booleans are written as ints, 1 for true and 0 for false, because readFromParcel treats
        // only 1 as true.
        dest.writeInt(autoCloseOnCountReached ? 1 : 0);
        dest.writeInt(autoLoadBitmapData ? 1 : 0);
        dest.writeString(type);
        dest.writeString(autoLoadType);
        dest.writeString(title);
        dest.writeInt(useNativePicker ? 1 : 0);
        dest.writeString(submitLabel);
        dest.writeString(countLabel);
    }


    public void readFromParcel( Parcel source )
    {
        maximumCount = source.readInt();
        minimumCount = source.readInt();
        autoCloseOnCountReached = source.readInt() == 1;
        autoLoadBitmapData = source.readInt() == 1;
        type = source.readString();
        autoLoadType = source.readString();
        title = source.readString();
        useNativePicker = source.readInt() == 1;
        submitLabel = source.readString();
        countLabel = source.readString();
    }


    /**
     * Android uses this static CREATOR to rebuild the options from an intent extra, for example in
     * getParcelableExtra.
     */
    public static final Parcelable.Creator<BrowseOptions> CREATOR = new Parcelable.Creator<BrowseOptions>()
    {
        @Override
        public BrowseOptions createFromParcel( Parcel source )
        {
            return new BrowseOptions( source );
        }


        @Override
        public BrowseOptions[] newArray( int size )
        {
            return new BrowseOptions[ size ];
        }
    };




    @Override
    public String toString()
    {
        // Only three of the fields appear in this text.
        return String.format(Locale.UK,
                "[maximumCount=%d,type=%s,autoLoadType=%s",
                this.maximumCount, this.type, this.autoLoadType);
    }

}
