package com.oblezo.ws.hostlynx.services.distribution.client.v6;

/**
 * The key list of the older client token (see V7Base.calculateToken): the token's index, computed
 * from its characters, picks the key.
 */
public class Random {

    /**
     * The list holds fifty keys, so a token index must fall in 0..49, or the lookup throws
     * ArrayIndexOutOfBoundsException. Reordering, adding or removing entries changes the key that
     * every existing index picks.
     */
    public static final String[] KEY_LIST = {
            "b2238e9c9a393dd3", "aefee0a51070a4ca", "8e901b0cf958c64b", "4c5841e49a6bbab1", "c2be17b11a0df673",
            "52b589a416406481", "19042393ec2df2e7", "d6f88c7ac14da8da", "aea869460b66e9b7", "45aabcb191cfd73d",
            "da78ffe21bedbdfb", "aa4602af1ac815b6", "7336233118ed5bed", "9266d75432708221", "64c45a34d5588c02",
            "db6dd4ff8e570a6b", "f549fbb5fd3f9c32", "11817b15cb0b4b10", "fa03ff876706b9f5", "78c53836f32911a6",
            "364bb7204f9c1340", "e329660c07870abf", "4c495400aa778a88", "625c71420bdc874a", "d811e34c4be92443",
            "e287f208fbe69c38", "cc59f65217692f20", "5afac5b6dadbe024", "59b36353f46edbfa", "df85bc5ba524a496",
            "c204f1bea93eec2a", "9f8fc3cbae275dc1", "a841809820a9a61f", "7ba8c9f715b0cd3d", "95140d460df56526",
            "c398a58ca19f9fc7", "c9c8cf93533268fe", "3989e887aad7dacf", "9494bed17597784b", "4ee9e1f060c2d381",
            "9c82482f95f9999b", "5d7124d2e8438e06", "2b5dc28a54a307ee", "0b001f48d7420baf", "4f9aa9b8bd78b6d1",
            "de6d7afbf41da8ae", "c6465739ac03a94c", "d0f45d3f127ca11d", "4b1f53704fd89dd9", "aa3e5ac16b453634"
    };
}
