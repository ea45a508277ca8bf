/*
 * Carries one app's saved launcher settings and converts them to and from a JSONObject. The JSON
 * constructor starts from the defaults set by the no-argument constructor and overwrites only the
 * keys that are present. toJSON writes the fields back under the same keys, so a written object
 * reads back with the same values. Several keys differ from the field names (isReTime, iNfc, btn,
 * gId, inlocker), and these spellings must stay in step in both methods.
 */
package com.elmelix.silentlauncher.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigData {
    public boolean isSystemApp;
    public String packName;
    public String appName;
    public String appOrgName;
    public String version;
    public String versionNew;
    public boolean versionSame;
    public boolean isFreeze;
    public boolean isBluetooth;
    public int isWifi;
    public boolean isMusic;
    public float musicValue;
    public int isRetime;
    public boolean isLight;
    public float lightValue;
    public boolean isIgnoreVer;
    public String btnTxt; //操作测试按钮显示文字
    /**
     * NFC 开启or禁用
     */
    public int isNfc;
    public boolean isUnFTime;
    public boolean isUnFTime2;
    public String tpStartTime; //Time Period Start 时间段 开始时间
    public String tpEndTime; //Time Period End 时间段 结束时间
    public String groupId; //静默分组组ID
    public boolean isInlocker;//是否Inlocker加固的

    /**
     * Defaults: strings are empty, flags are off except versionSame, isIgnoreVer and isInlocker,
     * which start true, and the numeric modes are 0. appOrgName, packName and the time and group
     * fields stay null, and both float values are 0.
     */
    public ConfigData() {
        super();
        this.isSystemApp = false;
        this.appName = "";
        this.version="";
        this.versionNew="";
        this.versionSame=true;
        this.isFreeze = false;
        this.isBluetooth = false;
        this.isWifi = 0;
        this.isMusic = false;
        this.isRetime = 0;
        this.isLight = false;
        this.isIgnoreVer = true;
        this.isNfc = 0;
        this.isUnFTime = false;
        this.isUnFTime2 = false;
        this.isInlocker=true;
    }

    public ConfigData(JSONObject obj) {
        this();

        try {
            // packName is read first and is the only required key. If it is missing, the
            // JSONException skips every later key and leaves all other fields at their defaults. A
            // type mismatch further on likewise stops parsing at that key.
            packName = obj.getString("packName");

            if(obj.has("appName")) {
                appName = obj.getString("appName");
            }

            if(obj.has("appOrgName")) {
                appOrgName = obj.getString("appOrgName");
            }else{// 没有 appOrgName 属性时使用 appName
                // The fallback uses the appName just read. When appName was absent it is still the
                // empty default, so a placeholder text is stored instead.
                appOrgName = (appName==null || appName.isEmpty()) ? "获取失败" : appName;
            }

            if(obj.has("version")) {
                version = obj.getString("version");
            }

            if(obj.has("versionNew")) {
                versionNew = obj.getString("versionNew");
            }

            if(obj.has("versionSame")) {
                versionSame = obj.getBoolean("versionSame");
            }

            if(obj.has("isFreeze")) {
                isFreeze = obj.getBoolean("isFreeze");
            }

            if(obj.has("isBluetooth")) {
                isBluetooth = obj.getBoolean("isBluetooth");
            }

            if(obj.has("isWifi")) {
                isWifi = obj.getInt("isWifi");
            }

            if(obj.has("isMusic")) {
                isMusic = obj.getBoolean("isMusic");
            }

            if(obj.has("isReTime")) {
                isRetime = obj.getInt("isReTime");
            }

            if(obj.has("isLight")) {
                isLight = obj.getBoolean("isLight");
            }

            if(obj.has("musicValue")) {
                // JSON numbers come back as double and are narrowed to float, so values are
                // rounded to float precision.
                musicValue = (float) obj.getDouble("musicValue");
            }

            if(obj.has("lightValue")) {
                lightValue = (float) obj.getDouble("lightValue");
            }

            if(obj.has("isIgnoreVer")) {
                isIgnoreVer = obj.getBoolean("isIgnoreVer");
            }

            if(obj.has("btn")) {
                btnTxt = obj.getString("btn");
            }


            if(obj.has("iNfc")) {
                isNfc = obj.getInt("iNfc");
            }

            if(obj.has("isUnFTime")) {
                isUnFTime = obj.getBoolean("isUnFTime");
            }

            if(obj.has("isUnFTime2")) {
                isUnFTime2 = obj.getBoolean("isUnFTime2");
            }

            if(obj.has("tpStartTime")) {
                tpStartTime = obj.getString("tpStartTime");
            }

            if(obj.has("tpEndTime")) {
                tpEndTime = obj.getString("tpEndTime");
            }
            if(obj.has("gId")) {
                groupId = obj.getString("gId");
            }
            if(obj.has("inlocker")) {
                isInlocker = obj.getBoolean("inlocker");
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put("packName", packName);
        obj.put("appOrgName",appOrgName);
        obj.put("appName", appName);
        obj.put("version", version);
        obj.put("versionNew",versionNew);
        obj.put("versionSame",versionSame);
        obj.put("isFreeze", isFreeze);
        obj.put("isBluetooth", isBluetooth);
        obj.put("isWifi", isWifi);
        obj.put("isMusic", isMusic);
        obj.put("isReTime", isRetime);
        obj.put("isLight", isLight);
        obj.put("musicValue", musicValue);
        obj.put("lightValue", lightValue);
        obj.put("isIgnoreVer",isIgnoreVer);
        // btn is left out when it is empty or null, and reading then keeps btnTxt null, so an
        // empty button text reads back as null.
        if(btnTxt!=null && !btnTxt.isEmpty()) {
            obj.put("btn",btnTxt);
        }
        obj.put("iNfc", isNfc);
        obj.put("isUnFTime", isUnFTime);
        obj.put("isUnFTime2", isUnFTime2);
        // Android's JSONObject.put removes the key when the value is null, so unset time period
        // and group fields are omitted and read back as null.
        obj.put("tpStartTime",tpStartTime);
        obj.put("tpEndTime",tpEndTime);
        obj.put("gId",groupId);
        obj.put("inlocker",isInlocker);
        return obj;
    }
}
