package com.SoldeLor.nl100.net.response;

/** Reply of URL_CUSTOMER_INFORMATION. */
public class UserInfoResponse extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    /** The signed-in user. */
    public static class DataBean {
        private String account;
        private String email;
        private String phone;
        private String serialNumber;

        public String getAccount() {
            return account;
        }

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }

        public String getSerialNumber() {
            return serialNumber;
        }
    }
}
