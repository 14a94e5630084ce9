package codes.tashif.paisa;

/* Merged resource IDs */
public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f060022;
        public static int ic_launcher_background = 0x7f06006a;
        public static int white = 0x7f060091;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f080094;
        public static int ic_launcher_legacy = 0x7f080095;
        public static int ic_launcher_monochrome = 0x7f080096;
        public static int ic_stat_paisa = 0x7f080097;
        public static int ic_stat_sync = 0x7f080098;
        public static int ic_widget_accounts = 0x7f080099;
        public static int ic_widget_add = 0x7f08009a;
        public static int ic_widget_ai = 0x7f08009b;
        public static int ic_widget_collapse = 0x7f08009c;
        public static int ic_widget_expand = 0x7f08009d;
        public static int ic_widget_home = 0x7f08009e;
        public static int ic_widget_sync = 0x7f08009f;
        public static int ic_widget_trending_down = 0x7f0800a0;
        public static int ic_widget_trending_up = 0x7f0800a1;
        public static int ic_widget_visibility = 0x7f0800a2;
        public static int ic_widget_visibility_off = 0x7f0800a3;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_toggle_hidden = 0x7f0700f0;
        public static int widget_sync = 0x7f0700f1;
        public static int widget_toggle_expanded = 0x7f0700f2;
        public static int widget_balance_amount = 0x7f0700f3;
        public static int widget_details = 0x7f0700f4;
        public static int widget_income = 0x7f0700f5;
        public static int widget_expense = 0x7f0700f6;
        public static int widget_action_add = 0x7f0700f7;
        public static int widget_action_ai = 0x7f0700f8;
        public static int widget_action_home = 0x7f0700f9;
        public static int widget_action_accounts = 0x7f0700fa;

        private id() {
        }
    }

    public static final class layout {
        public static int widget_balance = 0x7f020080;
        public static int widget_quick_actions = 0x7f020081;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int add_transaction = 0x7f0f001b;
        public static int app_name = 0x7f0f001f;
        public static int empty_transactions = 0x7f0f0040;
        public static int empty_transactions_hint = 0x7f0f0041;
        public static int expense = 0x7f0f0042;
        public static int income = 0x7f0f0051;
        public static int tab_accounts = 0x7f0f00a7;
        public static int tab_analytics = 0x7f0f00a8;
        public static int tab_budgets = 0x7f0f00a9;
        public static int tab_home = 0x7f0f00aa;
        public static int tab_more = 0x7f0f00ab;
        public static int total_balance = 0x7f0f00af;
        public static int widget_balance = 0x7f0f00b0;
        public static int widget_balance_description = 0x7f0f00b1;
        public static int widget_quick_actions = 0x7f0f00b2;
        public static int widget_quick_actions_description = 0x7f0f00b3;
        public static int merge_similar = 0x7f0f00c0;
        public static int cancel = 0x7f0f00c1;
        public static int action_save = 0x7f0f00c2;
        public static int action_cancel = 0x7f0f00c3;
        public static int delete = 0x7f0f00c4;
        public static int dismiss = 0x7f0f00c5;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Paisa = 0x7f10012e;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int balance_widget_info = 0x7f120001;
        public static int data_extraction_rules = 0x7f120002;
        public static int network_security_config = 0x7f120003;
        public static int quick_actions_widget_info = 0x7f120004;

        private xml() {
        }
    }
}
