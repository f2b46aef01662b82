/*
 * Models a menu as a three-level serializable tree: the root holds a list of groups, each group
 * has a classic label and a list of software entries, and each entry carries names, directories,
 * codes and counters. Apart from setAppDir, every method is a plain getter or setter over one
 * field. setAppDir reads diagDir when its argument is empty, so the order in which those two
 * setters run affects the stored appDir.
 */
package com.SoldeLor.nl100.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class RootBean implements Serializable {

    /**
     * Null until setMenu is called; getMenu returns the stored list itself, so changes made
     * through it show up in this bean.
     */
    private List<MenuBean> menu;

    public List<MenuBean> getMenu() {
        return menu;
    }

    public void setMenu(List<MenuBean> menu) {
        this.menu = menu;
    }

    /**
     * A group of software entries; it implements Serializable like its parent so a RootBean can be
     * serialized with its groups, as long as the list implementations are serializable too.
     */
    public static class MenuBean implements Serializable {
        private String classic;
        private List<SoftwareBean> software;

        public String getClassic() {
            return classic;
        }

        public void setClassic(String classic) {
            this.classic = classic;
        }

        public List<SoftwareBean> getSoftware() {
            return software;
        }

        public void setSoftware(List<SoftwareBean> software) {
            this.software = software;
        }

        /**
         * One software entry; its fields are independent of each other except appDir, which
         * setAppDir may copy from diagDir.
         */
        public static class SoftwareBean implements Serializable {
            private int brandID;
            private String name;
            private String vehicleName;
            private String code;
            private String logoPath;
            private String diagDir;
            private String subDiagDir;

            public String getDistinguish() {
                return distinguish;
            }

            public void setDistinguish(String distinguish) {
                this.distinguish = distinguish;
            }

            /**
             * jsonMenu has a getter here but no setter, so within this class it is only ever read
             * and stays null unless the field is filled by other means.
             */
            private String jsonMenu;
            private String distinguish;
            /**
             * selected and useCount are primitive ints and read as 0 until set.
             */
            private int selected;
            private int useCount;
            private String param1;

            private String appDir;
            private String regionApp;

            private String BatteryPack;

            public int getUseCount() {
                return useCount;
            }

            public void setUseCount(int useCount) {
                this.useCount = useCount;
            }

            public String getSubDiagDir() {
                return subDiagDir;
            }

            public void setSubDiagDir(String subDiagDir) {
                this.subDiagDir = subDiagDir;
            }

            public int getSelected() {
                return selected;
            }

            public void setSelected(int selected) {
                this.selected = selected;
            }

            public String getCode() {
                return code;
            }

            public void setCode(String code) {
                this.code = code;
            }

            public String getRegionApp() {
                return regionApp;
            }

            public void setRegionApp(String regionApp) {
                this.regionApp = regionApp;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getVehicleName() {
                return vehicleName;
            }

            public void setVehicleName(String vehicleName) {
                this.vehicleName = vehicleName;
            }


            public String getLogoPath() {
                return logoPath;
            }

            public void setLogoPath(String logoPath) {
                this.logoPath = logoPath;
            }

            public String getDiagDir() {
                return diagDir;
            }

            public String getJsonMenu() {
                return jsonMenu;
            }

            public void setDiagDir(String diagDir) {
                this.diagDir = diagDir;
            }

            public String getParam1() {
                return param1;
            }

            public void setParam1(String param1) {
                this.param1 = param1;
            }

            public int getBrandID() {
                return brandID;
            }

            public void setBrandID(int brandID) {
                this.brandID = brandID;
            }

            public String getAppDir() {
                return appDir;
            }

            public String getBatteryPack() {
                return BatteryPack;
            }

            public void setBatteryPack(String batteryPack) {
                BatteryPack = batteryPack;
            }

            /**
             * Stores the given directory, but a null or empty argument (TextUtils.isEmpty) is
             * replaced by the current diagDir. If diagDir was set first, an empty argument copies
             * it; if setAppDir runs before setDiagDir, appDir takes null, and a later setDiagDir
             * does not update it.
             */
            public void setAppDir(String appDir) {
                if (TextUtils.isEmpty(appDir)) {
                    this.appDir = diagDir;
                } else {
                    this.appDir = appDir;
                }
            }

        }
    }
}
