/*
 * Member record that Gson fills from JSON and that Parcelable lets travel between screens in an
 * Intent. A Parcel carries values without names. writeToParcel and the private Parcel constructor
 * must therefore handle the fields in exactly the same order and types. CREATOR is what the
 * framework uses to rebuild an instance on the receiving side.
 */
package xyz.welrara.tibet.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户（党员），可放在Intent里传递；formal为1是正式党员，fixed为1是固定党员
 */
public class User implements Parcelable {
    private int id;
    private String password;
    private String name;
    private String gender;
    private String birthday;
    private String nation;
    private String origin;
    private String culture;
    private String avatar;
    private String identity;
    private String branch;
    private String post;
    private String join;
    private int formal;
    private int fixed;
    private String work;

    /**
     * Reads in the same order that writeToParcel writes: int id, twelve strings, the formal and
     * fixed ints, then work. Adding or moving a field on only one side makes every later read pick
     * up the wrong value.
     */
    private User(Parcel in) {
        id = in.readInt();
        password = in.readString();
        name = in.readString();
        gender = in.readString();
        birthday = in.readString();
        nation = in.readString();
        origin = in.readString();
        culture = in.readString();
        avatar = in.readString();
        identity = in.readString();
        branch = in.readString();
        post = in.readString();
        join = in.readString();
        formal = in.readInt();
        fixed = in.readInt();
        work = in.readString();
    }

    /**
     * Parcelable requires this public static field named CREATOR; it is the only code in this
     * class that calls the private constructor.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(password);
        dest.writeString(name);
        dest.writeString(gender);
        dest.writeString(birthday);
        dest.writeString(nation);
        dest.writeString(origin);
        dest.writeString(culture);
        dest.writeString(avatar);
        dest.writeString(identity);
        dest.writeString(branch);
        dest.writeString(post);
        dest.writeString(join);
        dest.writeInt(formal);
        dest.writeInt(fixed);
        dest.writeString(work);
    }

    public int getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getNation() {
        return nation;
    }

    public String getOrigin() {
        return origin;
    }

    public String getCulture() {
        return culture;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getIdentity() {
        return identity;
    }

    public String getBranch() {
        return branch;
    }

    public String getPost() {
        return post;
    }

    public String getJoin() {
        return join;
    }

    public int getFormal() {
        return formal;
    }

    public int getFixed() {
        return fixed;
    }

    public String getWork() {
        return work;
    }
}
