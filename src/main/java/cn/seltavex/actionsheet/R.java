package cn.seltavex.actionsheet;

public final class R {
    public static final class dimen {
    	public static final int action_sheet_btn_bg_corner = 0x7f0b006c;
		public static final int action_sheet_btn_gap = 0x7f0b006d;
		public static final int action_sheet_btn_height = 0x7f0b006e;
		public static final int action_sheet_padding = 0x7f0b006f;
		public static final int action_sheet_title_height = 0x7f0b0070;
    }
    public static final class color {

    	public static final int action_sheet_cancel_btn_bg = 0x7f110006;
		public static final int action_sheet_other_btns_bg = 0x7f110007;
    }
    public static final class drawable {
    	public static final int action_sheet_cancel_btn_bg = 0x7f02005a;
		public static final int action_sheet_other_btns_bg_bottom = 0x7f02005b;
		public static final int action_sheet_other_btns_bg_middle = 0x7f02005c;
		public static final int action_sheet_other_btns_bg_single = 0x7f02005d;
		public static final int action_sheet_other_btns_bg_top = 0x7f02005e;
    }
    public static final class string {
    	public static final int app_name = 0x7f0a0176;
    }
    public static final class anim {
    	public static final int action_sheet_in = 0x7f05000a;
		public static final int action_sheet_out = 0x7f05000b;
    }
    public static final class style {
        public static final int ActionSheetAnimation = 0x7f0e00af;
    }
}
