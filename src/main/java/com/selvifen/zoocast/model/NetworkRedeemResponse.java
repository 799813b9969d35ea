package com.selvifen.zoocast.model;

import com.google.gson.annotations.SerializedName;

/**
 * 兑换接口返回模型
 */
public class NetworkRedeemResponse extends NetworkResponse {

    @SerializedName("data")
    private RedeemData data;

    public RedeemData getData() {
        return data;
    }

    public void setData(RedeemData data) {
        this.data = data;
    }

    public static class RedeemData {

        /**
         * Uses the same JSON keys as NetworkAssetsOverviewResponse.AssetsData, but it is a separate type,
         * so one cannot be assigned to the other. A missing key leaves the count 0.
         */
        @SerializedName("diamondNum")
        private int diamonds;

        @SerializedName("stampNum")
        private int stamps;

        @SerializedName("pointNum")
        private int points;

        public int getDiamonds() {
            return diamonds;
        }

        public void setDiamonds(int diamonds) {
            this.diamonds = diamonds;
        }

        public int getStamps() {
            return stamps;
        }

        public void setStamps(int stamps) {
            this.stamps = stamps;
        }

        public int getPoints() {
            return points;
        }

        public void setPoints(int points) {
            this.points = points;
        }
    }
}
