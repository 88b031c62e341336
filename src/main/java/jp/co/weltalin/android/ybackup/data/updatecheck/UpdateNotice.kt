/*
 * Models a notice with an id, interval, integer type, title, message, optional TargetCondition and
 * three lists of label-and-Uri actions, all made Parcelable. Each writeToParcel writes fields in a
 * fixed order that its CREATOR reads back in the same order, so adding or reordering a field means
 * editing both sides together. UpdateType maps type codes to labels, and positiveAction and
 * negativeAction expose the first entry of their lists.
 */
package jp.co.weltalin.android.ybackup.data.updatecheck

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.util.Date

/**
 * Defaults give an empty notice: id 0, interval -1, type -1 (UNKNOWN), a blank TargetCondition and
 * empty lists; the lists are val but mutable, so they are filled in place.
 */
data class UpdateNotice(
    var id: Long = 0,
    var interval: Long = -1,
    var type: Int = UpdateType.UNKNOWN.code,
    var title: String? = null,
    var message: String? = null,
    var target: TargetCondition? = TargetCondition(),
    val actionList: ArrayList<Action> = arrayListOf(),
    val positiveActionList: ArrayList<Action> = arrayListOf(),
    val negativeActionList: ArrayList<Action> = arrayListOf()
) : Parcelable {

    enum class UpdateType(val label: String, val code: Int) {
        UNKNOWN("unknown", -1),
        FORCE("force", 0),
        NORMAL("normal", 1);

        companion object {
            @JvmStatic
            fun labelForType(typeInt: Int): String {
                for (type: UpdateType in UpdateType.values()) {
                    if (type.code == typeInt) {
                        return type.label
                    }
                }
                return UNKNOWN.label
            }
        }
    }

    data class TargetCondition(
        var osVerPattern: String = "",
        var exceptionalOsVerPattern: String = "",
        var appVerPattern: String = "",
        var exceptionalAppVerPattern: String = "",
        var device: String = "",
        var startDate: Date? = null,
        var endDate: Date? = null
    ) : Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
            writeString(osVerPattern)
            writeString(exceptionalOsVerPattern)
            writeString(appVerPattern)
            writeString(exceptionalAppVerPattern)
            writeString(device)
            // An absent date is written as -1; the reader turns any value not above zero into
            // null, so a date at or before the epoch also comes back null.
            writeLong(startDate?.time ?: -1)
            writeLong(endDate?.time ?: -1)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<TargetCondition> =
                object : Parcelable.Creator<TargetCondition> {
                    // Reads the five strings in write order, replacing null with an empty string,
                    // then the two date longs.
                    override fun createFromParcel(source: Parcel) = TargetCondition(
                        source.readString() ?: "",
                        source.readString() ?: "",
                        source.readString() ?: "",
                        source.readString() ?: "",
                        source.readString() ?: "",
                        source.readLong().takeIf { it > 0 }?.run { Date(this) },
                        source.readLong().takeIf { it > 0 }?.run { Date(this) }
                    )

                    override fun newArray(size: Int): Array<TargetCondition?> =
                        arrayOfNulls(size)
                }
        }
    }

    data class Action(var label: String? = null, var uri: Uri? = null) : Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
            writeString(label)
            // Written as a nested Parcelable with its class recorded, so readParcelable can
            // rebuild it; a null Uri comes back as null.
            writeParcelable(uri, flags)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Action> =
                object : Parcelable.Creator<Action> {
                    override fun createFromParcel(source: Parcel) = Action(
                        source.readString(),
                        @Suppress("DEPRECATION")
                        source.readParcelable<Uri>(source.javaClass.classLoader)
                    )

                    override fun newArray(size: Int): Array<Action?> = arrayOfNulls(size)
                }
        }
    }

    /**
     * Only the first entry is exposed; an empty list yields null.
     */
    val negativeAction
        get() = if (!negativeActionList.isEmpty()) negativeActionList[0] else null
    val positiveAction
        get() = if (!positiveActionList.isEmpty()) positiveActionList[0] else null

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeLong(id)
        writeLong(interval)
        writeInt(type)
        writeString(title)
        writeString(message)
        // A null target is recorded as such and readParcelable returns null for it.
        writeParcelable(target, flags)
        // writeList tags each element with its type so readList can rebuild Actions with the
        // Action class loader; the three lists must keep this order.
        writeList(actionList)
        writeList(positiveActionList)
        writeList(negativeActionList)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UpdateNotice> =
            object : Parcelable.Creator<UpdateNotice> {
                // Reads back two longs, an int, two strings, the target, then the action, positive
                // and negative lists, matching writeToParcel.
                override fun createFromParcel(source: Parcel) = UpdateNotice(
                    source.readLong(),
                    source.readLong(),
                    source.readInt(),
                    source.readString(),
                    source.readString(),
                    @Suppress("DEPRECATION")
                    source.readParcelable(TargetCondition::class.java.classLoader),
                    ArrayList<Action>().apply {
                        source.readList(this, Action::class.java.classLoader)
                    },
                    ArrayList<Action>().apply {
                        source.readList(this, Action::class.java.classLoader)
                    },
                    ArrayList<Action>().apply {
                        source.readList(this, Action::class.java.classLoader)
                    }
                )

                // Required by Parcelable.Creator for array unparcelling; slots start as null.
                override fun newArray(size: Int): Array<UpdateNotice?> = arrayOfNulls(size)
            }
    }
}
