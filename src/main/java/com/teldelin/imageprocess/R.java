package com.teldelin.imageprocess;

public final class R {
    public static final class attr {
        public static final int layoutManager = 2130772400;
        public static final int reverseLayout = 2130772402;
        public static final int spanCount = 2130772401;
        public static final int stackFromEnd = 2130772403;
    }

    public static final class color {
        public static final int colorAccent = 2131820600;
        public static final int colorPrimary = 2131820601;
        public static final int colorPrimaryDark = 2131820602;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131427381;
        public static final int activity_vertical_margin = 2131427441;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131427578;
    }

    public static final class drawable {
        public static final int btn_add_text = 2130837740;
        public static final int btn_back_arrow = 2130837741;
        public static final int btn_reset = 2130837748;
        public static final int btn_rotate = 2130837750;
        public static final int btn_rotate_selected = 2130837751;
        public static final int btn_undo = 2130837754;
        public static final int corners_bg = 2130838023;
        public static final int default_avatar = 2130838040;
        public static final int tab_btn_add_text = 2130838842;
        public static final int tab_btn_crop_image = 2130838843;
        public static final int tab_btn_doodle = 2130838844;
        public static final int tab_btn_filter = 2130838845;
        public static final int tab_btn_tag = 2130838846;
        public static final int tab_ic_crop = 2130838847;
        public static final int tab_ic_crop_selected = 2130838848;
        public static final int tab_ic_doodle = 2130838849;
        public static final int tab_ic_doodle_selected = 2130838850;
        public static final int tab_ic_filter = 2130838851;
        public static final int tab_ic_filter_selected = 2130838852;
        public static final int tab_ic_tag = 2130838853;
        public static final int tab_ic_tag_selected = 2130838854;
        public static final int tab_ic_text = 2130838855;
        public static final int tab_ic_text_selected = 2130838856;
        public static final int tag_delete = 2130838859;
    }

    public static final class id {
        public static final int add_text_btn_add_text = 2131886335;
        public static final int add_text_img = 2131886331;
        public static final int add_text_overlay = 2131886332;
        public static final int add_text_overlay_color_picker = 2131886334;
        public static final int add_text_overlay_et = 2131886333;
        public static final int crop_image_btn_original = 2131886541;
        public static final int crop_image_btn_rotate = 2131886542;
        public static final int crop_image_btn_square = 2131886543;
        public static final int crop_image_cv = 2131886536;
        public static final int crop_image_dv_lb = 2131886539;
        public static final int crop_image_dv_lt = 2131886537;
        public static final int crop_image_dv_rb = 2131886540;
        public static final int crop_image_dv_rt = 2131886538;
        public static final int crop_image_img = 2131886535;
        public static final int doodle_btn_reset = 2131886571;
        public static final int doodle_btn_undo = 2131886570;
        public static final int doodle_color_picker = 2131886568;
        public static final int doodle_content = 2131886565;
        public static final int doodle_doodle_view = 2131886567;
        public static final int doodle_img = 2131886566;
        public static final int doodle_paint_indicator = 2131886569;
        public static final int filter_img = 2131886583;
        public static final int filter_rv_filters = 2131886584;
        public static final int image_process_btn_add_text = 2131886304;
        public static final int image_process_btn_back = 2131886296;
        public static final int image_process_btn_crop_image = 2131886303;
        public static final int image_process_btn_done = 2131886298;
        public static final int image_process_btn_doodle = 2131886305;
        public static final int image_process_btn_filter = 2131886301;
        public static final int image_process_btn_tag_user = 2131886302;
        public static final int image_process_tabs = 2131886300;
        public static final int image_process_title = 2131886297;
        public static final int image_progress_content = 2131886299;
        public static final int item_filter_list_iv = 2131886678;
        public static final int item_filter_list_tv = 2131886679;
        public static final int item_touch_helper_previous_elevation = 2131886115;
        public static final int tag_user_auto_comp_iv = 2131886718;
        public static final int tag_user_auto_comp_tv = 2131886719;
        public static final int tag_user_bottom_hint = 2131886722;
        public static final int tag_user_image_content = 2131886720;
        public static final int tag_user_img = 2131886721;
        public static final int tag_user_popup_actv = 2131886723;
    }

    public static final class layout {
        public static final int activity_image_process = 2130968607;
        public static final int add_text_fragment = 2130968611;
        public static final int crop_image_fragment = 2130968702;
        public static final int doodle_fragment = 2130968718;
        public static final int filter_fragment = 2130968724;
        public static final int item_filter_list = 2130968746;
        public static final int tag_user_auto_comp_tv_item = 2130968774;
        public static final int tag_user_fragment = 2130968775;
        public static final int tag_user_popup = 2130968776;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903051;
    }

    public static final class string {
        public static final int app_name = 2131362166;
    }

    public static final class style {
        public static final int AppTheme = 2131624225;
    }

    public static final class styleable {
        public static final int[] RecyclerView = new int[]{16842948, R.attr.layoutManager, R.attr.spanCount, R.attr.reverseLayout, R.attr.stackFromEnd};
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 1;
        public static final int RecyclerView_reverseLayout = 3;
        public static final int RecyclerView_spanCount = 2;
        public static final int RecyclerView_stackFromEnd = 4;
    }
}
