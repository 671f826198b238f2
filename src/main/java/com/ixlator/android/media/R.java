package com.ixlator.android.media;

public final class R {
    public static final class string {
        public static final int acnlp_engine_version=2131099714;
        public static final int app_name=2131099743;
        public static final int map_ar_ae=2131100343;
        public static final int map_ar_eg=2131100344;
        public static final int map_ar_il=2131100345;
        public static final int map_ar_jo=2131100346;
        public static final int map_ar_ma=2131100347;
        public static final int map_ar_tn=2131100348;
        public static final int map_cs_cz=2131100349;
        public static final int map_da_dk=2131100350;
        public static final int map_de_ch=2131100351;
        public static final int map_de_de=2131100352;
        public static final int map_de_tr=2131100353;
        public static final int map_el_cy=2131100354;
        public static final int map_el_gr=2131100355;
        public static final int map_en_au=2131100356;
        public static final int map_en_ca=2131100357;
        public static final int map_en_gb=2131100358;
        public static final int map_en_us=2131100359;
        public static final int map_en_za=2131100360;
        public static final int map_es_ar=2131100361;
        public static final int map_es_cl=2131100362;
        public static final int map_es_co=2131100363;
        public static final int map_es_cr=2131100364;
        public static final int map_es_es=2131100365;
        public static final int map_es_mx=2131100366;
        public static final int map_es_pe=2131100367;
        public static final int map_es_us=2131100368;
        public static final int map_es_ve=2131100369;
        public static final int map_fa_af=2131100370;
        public static final int map_fa_ir=2131100371;
        public static final int map_fi_fi=2131100372;
        public static final int map_fr_be=2131100373;
        public static final int map_fr_ca=2131100374;
        public static final int map_fr_ch=2131100375;
        public static final int map_fr_fr=2131100376;
        public static final int map_fr_ma=2131100377;
        public static final int map_fr_tn=2131100378;
        public static final int map_he_il=2131100379;
        public static final int map_hi_in=2131100380;
        public static final int map_hu_hu=2131100381;
        public static final int map_it_it=2131100382;
        public static final int map_ja_ja=2131100383;
        public static final int map_ko_kr=2131100384;
        public static final int map_nl_be=2131100385;
        public static final int map_nl_nl=2131100386;
        public static final int map_pl_pl=2131100387;
        public static final int map_pt_br=2131100388;
        public static final int map_pt_pt=2131100389;
        public static final int map_ru_ru=2131100390;
        public static final int map_tr_tr=2131100391;
        public static final int pab_phone_destination_extension=2131100513;
        public static final int pab_phone_destination_home=2131100514;
        public static final int pab_phone_destination_mobile=2131100515;
        public static final int pab_phone_destination_work=2131100516;
        public static final int pab_phone_type_home=2131100517;
        public static final int pab_phone_type_mobile=2131100518;
        public static final int pab_phone_type_other=2131100519;
        public static final int pab_phone_type_unknown=2131100520;
        public static final int pab_phone_type_work=2131100521;
        public static final int phone_type_home=2131100602;
        public static final int phone_type_mobile=2131100603;
        public static final int phone_type_name_extension=2131100604;
        public static final int phone_type_name_home=2131100605;
        public static final int phone_type_name_mobile=2131100606;
        public static final int phone_type_name_other=2131100607;
        public static final int phone_type_name_work=2131100608;
        public static final int phone_type_other=2131100609;
        public static final int phone_type_work=2131100610;
    }
    public static final class raw {
        public static final int countries=2131034116;
    }
}
