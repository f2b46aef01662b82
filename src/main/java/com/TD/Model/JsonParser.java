/*
 * Maps a JSON response text onto objects by reflection. parse creates an instance of the requested
 * class, reads each declared field's value from the JSON key with the same name, and chooses a
 * reader from the field's boxed type. Any other field type is filled by recursively parsing the
 * first element of the same-named array as anotherClass. Calling parse with JsonParser.class and
 * SoftList.class fills stateCode and stateDesc, and fills datas from the first SoftList in the
 * "datas" array.
 */
package com.TD.Model;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * description：JSON解析工具类
 */

public class JsonParser {

    public String stateCode;
    public String stateDesc;
    /**
     * Typed as JsonBase, so parse sends this field to its default branch and fills it with one
     * nested object of the class passed as anotherClass.
     */
    public com.TD.Model.JsonParser.JsonBase datas;

    /**
     * Needs a no-argument constructor on t. A missing key, or a value of the wrong JSON type,
     * throws JSONException from the org.json getters.
     */
    public static <T> T parse(String tJson, Class<T> t, Class anotherClass) throws JSONException,
            ClassNotFoundException, IllegalAccessException, InstantiationException {
        JSONObject jsonObject = new JSONObject(tJson);
        //不使用泛型java反射机制
        Class<?> tClass = Class.forName(t.getName());
        T tInstance = (T) tClass.newInstance();
        Field[] fields = tClass.getDeclaredFields();
        for (Field f : fields
        ) {
            f.setAccessible(true);
            // Matches on the boxed class names only; fields of any other type, primitives
            // included, take the default branch.
            switch (f.getType().getName()) {
                case "java.lang.Integer":
                    f.set(tInstance, jsonObject.getInt(f.getName()));
                    break;
                case "java.lang.String":
                    f.set(tInstance, jsonObject.getString(f.getName()));
                    break;
                case "java.lang.Double":
                    f.set(tInstance, jsonObject.getDouble(f.getName()));
                    break;
                case "java.lang.Boolean":
                    f.set(tInstance, jsonObject.getBoolean(f.getName()));
                    break;
                case "java.lang.Long":
                    f.set(tInstance, jsonObject.getLong(f.getName()));
                    break;
                default:
                    // 其他类型：取同名数组的第一个元素，按 anotherClass 解析
                    JSONArray jsonArray = jsonObject.getJSONArray(f.getName());
                    // Passes null as anotherClass, so one level of nesting is supported; SoftList
                    // fields all match a case above and never use it.
                    Object anotherClassInstance = parse(jsonArray.get(0).toString(),
                            anotherClass,
                            null);
                    f.set(tInstance, anotherClassInstance);
                    break;
            }
        }
        return tInstance;
    }

    @Override
    public String toString() {
        return "JsonParser{" +
                "stateCode='" + stateCode + '\'' +
                ", stateDesc='" + stateDesc + '\'' +
                ", datas=" + datas +
                '}';
    }

    /**
     * Common supertype for the nested payload classes that parse can place in datas.
     */
    public abstract static class JsonBase {

    }

    /**
     * Each field name must equal its JSON key exactly, case included, because parse looks keys up
     * by field name.
     */
    public static class SoftList extends JsonBase {

        public String cname;
        public String MainPath;
        public String tname;
        public String SoftwareUploadid;
        public String LanguageCode;
        public String ename;
        public Boolean download;
        public String SoftwareCode;
        public String SerialNumber;
        public String size;
        public String Version;
        public String txtPathB;
        public String txtPathA;
        public String Region;
        public String FullPathFileName;
        public String congName;

        @Override
        public String toString() {
            return "SoftList{" +
                    "cname='" + cname + '\'' +
                    ", MainPath='" + MainPath + '\'' +
                    ", tname='" + tname + '\'' +
                    ", SoftwareUploadid='" + SoftwareUploadid + '\'' +
                    ", LanguageCode='" + LanguageCode + '\'' +
                    ", ename='" + ename + '\'' +
                    ", download=" + download +
                    ", SoftwareCode='" + SoftwareCode + '\'' +
                    ", SerialNumber='" + SerialNumber + '\'' +
                    ", size='" + size + '\'' +
                    ", Version='" + Version + '\'' +
                    ", txtPathB='" + txtPathB + '\'' +
                    ", txtPathA='" + txtPathA + '\'' +
                    ", Region='" + Region + '\'' +
                    ", FullPathFileName='" + FullPathFileName + '\'' +
                    ", congName='" + congName + '\'' +
                    '}';
        }
    }

}
