package cn.sharesdk.framework;

/** Stand-in for the social share SDK's platform, which no registry here serves: a name and what to post there. */
public class Platform {
    public static final int SHARE_WEBPAGE = 4;

    private final String _name;

    public Platform(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public static class ShareParams {
        private String _text;
        private int _shareType;

        public void setShareType(int shareType) {
            _shareType = shareType;
        }

        public String getText() {
            return _text;
        }

        public void setText(String text) {
            _text = text;
        }

        @Override
        public String toString() {
            return (_shareType == SHARE_WEBPAGE ? "[web page] " : "") + _text;
        }
    }
}
