/*
 * Reply to the customer-information request: getData gives the DataBean, whose email and phone
 * getters return the stored fields as they are; there are no setters.
 */
package com.SoldeLor.nl100.net.response;

/** Reply of URL_CUSTOMER_INFORMATION. */
public class UserInfoResponse extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    /** The signed-in user. */
    public static class DataBean {
        private String email;
        private String phone;

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }
    }
}
