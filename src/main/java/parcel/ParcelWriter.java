/*
 * Writes an object into an Android Parcel as a sequence of tagged fields. Each field starts with
 * an int header that holds the caller's field id in the low 16 bits and the payload size in the
 * high 16 bits. Fixed-size values go through writeHeader with a known size, while variable-size
 * values go through beginHeader, which leaves a length placeholder, and finishHeader, which seeks
 * back and fills it in. A caller must call beginObject first, write the fields, then pass the
 * returned position to finishObject so that the whole object's length is patched.
 */
package parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ParcelWriter {

    /**
     * 写入对象的chunk头，返回数据的起始位置
     */
    public static int beginObject(Parcel parcel) {
        // The object chunk uses the same long-form header as any variable-size field, with this
        // fixed id.
        return beginHeader(parcel, 20293);
    }

    /**
     * 完成由beginObject开始的对象写入
     */
    public static void finishObject(Parcel parcel, int pos) {
        finishHeader(parcel, pos);
    }

    public static void writeBoolean(Parcel parcel, int param, boolean val) {
        writeHeader(parcel, param, 4);
        parcel.writeInt(val ? 1 : 0);
    }

    public static void writeBundle(Parcel parcel, int param, Bundle val, boolean nullDefault) {
        // With nullDefault true, a null becomes a present field of size 0; with false, the field
        // is left out entirely. Every nullable writer here follows this rule.
        if (val == null) {
            if (nullDefault) writeHeader(parcel, param, 0);
            return;
        }
        int pos = beginHeader(parcel, param);
        parcel.writeBundle(val);
        finishHeader(parcel, pos);
    }

    /**
     * The byte is widened and stored as a full 4-byte int, which is why the declared size is 4.
     */
    public static void writeByte(Parcel parcel, int param, byte val) {
        writeHeader(parcel, param, 4);
        parcel.writeInt(val);
    }

    public static void writeDouble(Parcel parcel, int param, double val) {
        writeHeader(parcel, param, 8);
        parcel.writeDouble(val);
    }

    public static void writeFloat(Parcel parcel, int param, float val) {
        writeHeader(parcel, param, 4);
        parcel.writeFloat(val);
    }

    public static void writeFloatObject(Parcel parcel, int param, Float val, boolean nullDefault) {
        if (val == null) {
            if (nullDefault) writeHeader(parcel, param, 0);
            return;
        }
        writeHeader(parcel, param, 4);
        parcel.writeFloat(val);
    }

    public static void writeBinder(Parcel parcel, int param, IBinder val, boolean nullDefault) {
        if (val == null) {
            if (nullDefault) writeHeader(parcel, param, 0);
            return;
        }
        int pos = beginHeader(parcel, param);
        parcel.writeStrongBinder(val);
        finishHeader(parcel, pos);
    }

    public static void writeInt(Parcel parcel, int param, int val) {
        writeHeader(parcel, param, 4);
        parcel.writeInt(val);
    }

    public static void writeLong(Parcel parcel, int param, long val) {
        writeHeader(parcel, param, 8);
        parcel.writeLong(val);
    }

    public static void writeParcelable(Parcel parcel, int param, Parcelable val, int parcelableFlags, boolean nullDefault) {
        if (val == null) {
            if (nullDefault) writeHeader(parcel, param, 0);
            return;
        }
        int pos = beginHeader(parcel, param);
        // The value writes itself, and finishHeader then measures whatever it produced.
        val.writeToParcel(parcel, parcelableFlags);
        finishHeader(parcel, pos);
    }

    public static void writeString(Parcel parcel, int param, String val, boolean nullDefault) {
        if (val == null) {
            if (nullDefault) writeHeader(parcel, param, 0);
            return;
        }
        int pos = beginHeader(parcel, param);
        parcel.writeString(val);
        finishHeader(parcel, pos);
    }

    public static <T extends Parcelable> void writeParcelableArray(Parcel parcel, int param, T[] val, int parcelableFlags, boolean nullDefault) {
        if (val == null) {
            if (nullDefault)  writeHeader(parcel, param, 0);
            return;
        }
        int pos = beginHeader(parcel, param);
        // The element count comes before the elements, each of which is either a 0 marker for null
        // or a length-prefixed payload.
        int N = val.length;
        parcel.writeInt(N);
        for (int i=0; i<N; i++) {
            T obj = val[i];
            if (obj == null) {
                // 为空，用特定的标记代表
                parcel.writeInt(0);
                continue;
            }
            writeNestedParcelable(parcel, obj, parcelableFlags);
        }
        finishHeader(parcel, pos);
    }

    public static <T extends Parcelable> void writeParcelableList(Parcel parcel, int param, List<T> val, boolean nullDefault) {
        if (val == null) {
            if (nullDefault)  writeHeader(parcel, param, 0);
            return;
        }
        int pos = beginHeader(parcel, param);
        int N = val.size();
        parcel.writeInt(N);
        for (int i=0; i<N; i++) {
            T obj = val.get(i);
            if (obj == null) {
                // 为空，用特定的标记代表
                parcel.writeInt(0);
                continue;
            }
            // This method has no flags parameter, so elements are always written with flags 0.
            writeNestedParcelable(parcel, obj, 0);
        }
        finishHeader(parcel, pos);
    }

    /**
     * Write a new chunk header
     */
    private static int beginHeader(Parcel p, int id)  {
        // 写chunk header的操作，和writeHeader不同为高字节为0xffff
        p.writeInt(0xffff0000 | id);
        // 不知道长度，先写一个0占位
        p.writeInt(0);
        // The returned position is just past the length placeholder, and finishHeader writes at
        // pos-4.
        int pos = p.dataPosition();
        return pos;
    }

    private static<T extends Parcelable> void writeNestedParcelable(Parcel p, T parcelable, int parcelableFlags) {
        int index = p.dataPosition();
        // Placeholder for the element's byte length; it is overwritten once the payload is
        // written, and the position is then restored to the payload's end.
        p.writeInt(1);
        int startPos = p.dataPosition();
        parcelable.writeToParcel(p, parcelableFlags);
        int endPos = p.dataPosition();
        p.setDataPosition(index);
        p.writeInt(endPos - startPos);	// 写子项的长度
        p.setDataPosition(endPos);
    }

    /**
     * 完成指定chunk的写入操作: 该数据的起始位置是pos，当前p的位置就是这个chunk数据的结束位置
     *  1. 写入该chunk数据的长度
     *  2. 恢复工作，重置p的位置
     */
    private static void finishHeader(Parcel p, int pos)  {
        int newPos = p.dataPosition();
        // Example: header at 100, placeholder at 104, pos 108, data ends at 120; 12 is written at
        // 104 and the position returns to 120.
        p.setDataPosition(pos-4);
        p.writeInt(newPos-pos);	// 写chunk的长度
        p.setDataPosition(newPos);
    }

    /**
     * 写header信息：低16位为id，高16位为长度；
     * 长度不小于0xFFFF时，高16位为0xffff，长度另写一个int
     * @param p 需要写的Parcel
     * @param id 唯一id
     * @param len 长度
     */
    private static void writeHeader(Parcel p, int id, int len) {
        // Ids must fit in 16 bits, or they would spill into the size half. Example: id 2 with size
        // 4 gives 0x00040002; size 0x10000 gives 0xffff0002 followed by 0x10000.
        if (len >= 0xFFFF) {
            // 高16位为0xffff
            p.writeInt(id | 0xffff0000);
            // 单独写入长度
            p.writeInt(len);
        } else {
            p.writeInt(id | (len << 16));
        }
    }

}
