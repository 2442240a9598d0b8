package app.ellelin.mobile;

public final class R {
	private R() {}

	public static final class drawable {
		public static int ic_launcher_background = 0x7f0700a8;
		public static int ic_launcher_foreground = 0x7f0700a9;
		public static int ic_shortcut_new_chat = 0x7f0700b5;
		public static int ic_shortcut_new_note = 0x7f0700b6;
		public static int ic_shortcut_take_photo = 0x7f0700b7;
		public static int ic_shortcut_transcription = 0x7f0700b8;
		public static int splash = 0x7f070103;
		public static int splash_icon = 0x7f070104;

		private drawable() {}
	}

	public static final class color {
		public static int colorAccent = 0x7f050033;
		public static int colorPrimary = 0x7f050034;
		public static int colorPrimaryDark = 0x7f050035;
		public static int ic_launcher_background = 0x7f050071;
		public static int splash_background = 0x7f050310;

		private color() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f0d0000;
		public static int ic_launcher_foreground = 0x7f0d0001;
		public static int ic_launcher_round = 0x7f0d0002;

		private mipmap() {}
	}

	public static final class layout {
		public static int activity_main = 0x7f0b001c;

		private layout() {}
	}

	public static final class string {
		public static int app_name = 0x7f10001e;
		public static int custom_url_scheme = 0x7f100044;
		public static int package_name = 0x7f1000b6;
		public static int shortcut_new_chat_long = 0x7f1000c0;
		public static int shortcut_new_chat_short = 0x7f1000c1;
		public static int shortcut_new_note_long = 0x7f1000c2;
		public static int shortcut_new_note_short = 0x7f1000c3;
		public static int shortcut_take_photo_long = 0x7f1000c4;
		public static int shortcut_take_photo_short = 0x7f1000c5;
		public static int shortcut_transcription_long = 0x7f1000c6;
		public static int shortcut_transcription_short = 0x7f1000c7;
		public static int title_activity_main = 0x7f1000cb;

		private string() {}
	}

	public static final class style {
		public static int AppTheme = 0x7f11000b;
		public static int AppTheme_NoActionBar = 0x7f11000c;
		public static int AppTheme_NoActionBarLaunch = 0x7f11000d;

		private style() {}
	}

	public static final class xml {
		public static int authenticator = 0x7f130000;
		public static int autofill_service = 0x7f130001;
		public static int config = 0x7f130002;
		public static int credential_provider = 0x7f130003;
		public static int file_paths = 0x7f130004;
		public static int shortcuts = 0x7f130006;
		public static int syncadapter = 0x7f130007;

		private xml() {}
	}
}
