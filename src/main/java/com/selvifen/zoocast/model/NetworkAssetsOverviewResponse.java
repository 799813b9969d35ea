/*
 * Holds the parsed asset-overview reply, whose data object carries the user's diamond, stamp and
 * point counts.
 */
package com.selvifen.zoocast.model;

import com.google.gson.annotations.SerializedName;

/**
 * 资产概览接口返回模型
 * 与 {@link NetworkRedeemResponse} 数据结构相同，
 * 字段分别描述用户当前资产状况：钻石、印花、积分
 */
public class NetworkAssetsOverviewResponse extends NetworkResponse {


    @SerializedName("data")
    private AssetsData data;

    /**
     * Returns null when the reply had no data object.
     */
    public AssetsData getData() {
        return data;
    }

    public void setData(AssetsData data) {
        this.data = data;
    }

    public static class AssetsData {

        /**
         * Gson fills these fields from the keys diamondNum, stampNum and pointNum; a missing key
         * leaves that count at 0.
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
