/*
 * Describes one decoration level with ids, order, text, images, a module string and a gifzip
 * string. Two static factories build the two kinds that the type field tells apart. Each factory
 * fills the fields that do not apply to its kind with -1 and sets type and, for level types, get
 * for the caller. All fields are set once and read through getters.
 */
package com.dalsanix.cherrymusic.models;

public class PetDecLevel {
    private int time;
    private int pos_id;
    private int dec_id;
    private int order_id;
    private String name;
    private String desc;
    private String icon;
    private String img;
    private int exp;
    private int expire_time;
    private int get;
    private int type;//0-特殊类型 1-升级类型
    private String module;
    private String gifzip;
    /**
     * Caller-supplied flag read through ismNew. This class never changes it after construction.
     */
    private boolean mNew;
    /**
     * Builds a type 1 entry. It stores the given exp, forces expire_time to -1 and get to 1, so
     * for exp 50 the result has exp 50, expire_time -1, get 1, type 1.
     */
    public static PetDecLevel newLevelType( int time, int pos_id, int dec_id, int order_id, String name, String desc, String icon, String img, int exp,String module,String gifzip,boolean mNew){
        return new PetDecLevel(time,pos_id,dec_id,order_id,name,desc,icon,img,exp,-1,1,1,module,gifzip,mNew);
    }

    /**
     * Builds a type 0 entry. It keeps the caller's expire_time and get, forces exp to -1 and type
     * to 0, so expire_time 3600 and get 0 give exp -1, type 0.
     */
    public static PetDecLevel newSpecialType(int time, int pos_id, int dec_id, int order_id, String name, String desc, String icon, String img, int expire_time,int get,String module,String gifzip,boolean mNew){
        return new PetDecLevel(time,pos_id, dec_id, order_id, name, desc, icon, img, -1, expire_time,get,0, module, gifzip,mNew);
    }
    /**
     * Full constructor used by both factories. A caller who uses it directly must choose type,
     * exp, expire_time and get so they agree with each other, because nothing here checks that.
     */
    public PetDecLevel(int time, int pos_id, int dec_id, int order_id, String name, String desc, String icon, String img, int exp,int expire_time,int get,int type,String module,String gifzip,boolean mNew) {
        this.time = time;
        this.pos_id = pos_id;
        this.dec_id = dec_id;
        this.order_id = order_id;
        this.name = name;
        this.desc = desc;
        this.icon = icon;
        this.img = img;
        this.exp = exp;
        this.expire_time = expire_time;
        this.get = get;
        this.type = type;
        this.module = module;
        this.gifzip = gifzip;
        this.mNew = mNew;
    }

    public int getTime() {
        return time;
    }

    public int getPos_id() {
        return pos_id;
    }

    public int getDec_id() {
        return dec_id;
    }

    public int getOrder_id() {
        return order_id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getIcon() {
        return icon;
    }

    public String getImg() {
        return img;
    }

    /**
     * Returns -1 for entries built with newSpecialType.
     */
    public int getExp() {
        return exp;
    }

    /**
     * Returns -1 for entries built with newLevelType.
     */
    public int getExpire_time() {
        return expire_time;
    }

    public int getGet() {
        return get;
    }

    public int getType() {
        return type;
    }

    public boolean ismNew() {
        return mNew;
    }

    public String getModule() {
        return module;
    }

    public String getGifzip() {
        return gifzip;
    }
}
