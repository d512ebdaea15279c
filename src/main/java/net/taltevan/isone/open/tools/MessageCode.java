/*
 * Fixed catalogue of open API result codes, each constant pairing a numeric code string with a
 * Chinese description; MessageHelper turns a constant into a JSON object with code and msg. Each
 * constant's name carries the same digits as its code, and the codes run from 10 to 27, from 39 to
 * 56, and then 99.
 */
package net.taltevan.isone.open.tools;

public enum MessageCode {
    mc10 {
        @Override
        public String getCode() {
            // Codes are strings, not numbers, so comparisons must use the text "10" rather than an
            // int.
            return "10";
        }

        @Override
        public String getDesc() {
            // Means "parameter error", the most general parameter failure among these codes.
            return "参数异常";
        }
    }, mc11 {
        @Override
        public String getCode() {
            return "11";
        }

        @Override
        public String getDesc() {
            // app_key is empty; compare 20, where the key is present but names no application.
            return "app_key为空";
        }
    }, mc12 {
        @Override
        public String getCode() {
            return "12";
        }

        @Override
        public String getDesc() {
            // The application exists but is in a frozen state, which is distinct from 20, where
            // there is no such application.
            return "当前应用为冻结状态";
        }
    }, mc13 {
        @Override
        public String getCode() {
            return "13";
        }

        @Override
        public String getDesc() {
            // The API interface name is empty; 19 covers a name that matches no interface.
            return "API接口名称为空";
        }
    }, mc14 {
        @Override
        public String getCode() {
            return "14";
        }

        @Override
        public String getDesc() {
            // The signature is empty; 16 covers a signature that is present but fails
            // verification.
            return "签名为空";
        }
    }, mc15 {
        @Override
        public String getCode() {
            return "15";
        }

        @Override
        public String getDesc() {
            // Application-level parameters are empty, while 17 reports them present but invalid.
            return "应用级参数为空";
        }
    }, mc16 {
        @Override
        public String getCode() {
            return "16";
        }

        @Override
        public String getDesc() {
            return "签名验证不通过";
        }
    }, mc17 {
        @Override
        public String getCode() {
            return "17";
        }

        @Override
        public String getDesc() {
            return "应用级参数异常";
        }
    }, mc18 {
        @Override
        public String getCode() {
            return "18";
        }

        @Override
        public String getDesc() {
            // The application has reached its maximum number of calls for the day.
            return "当前应用已达到当天最大访问频次";
        }
    }, mc19 {
        @Override
        public String getCode() {
            return "19";
        }

        @Override
        public String getDesc() {
            return "没有相应的API接口";
        }
    }, mc20 {
        @Override
        public String getCode() {
            return "20";
        }

        @Override
        public String getDesc() {
            return "app_key对应的应用不存在";
        }
    }, mc21 {
        @Override
        public String getCode() {
            return "21";
        }

        @Override
        public String getDesc() {
            // access_token is empty; 51 carries nearly the same text ("access_token parameter
            // empty"), so only the code tells the two apart.
            return "access_token为空";
        }
    }, mc22 {
        @Override
        public String getCode() {
            return "22";
        }

        @Override
        public String getDesc() {
            return "timestamp为空";
        }
    }, mc23 {
        @Override
        public String getCode() {
            return "23";
        }

        @Override
        public String getDesc() {
            // The timestamp is malformed or more than six minutes from server time; the six-minute
            // figure exists only in this text, and nothing in this enum checks timestamps.
            return "timestamp格式错误或者客户端的时间差大于6分钟";
        }
    }, mc24 {
        @Override
        public String getCode() {
            return "24";
        }

        @Override
        public String getDesc() {
            return "access_token验证失败";
        }
    }, mc25 {
        @Override
        public String getCode() {
            return "25";
        }

        @Override
        public String getDesc() {
            // The token does not exist; 53 says the same of AccessToken among the authorization
            // codes.
            return "access_token不存在";
        }
    }, mc26 {
        @Override
        public String getCode() {
            return "26";
        }

        @Override
        public String getDesc() {
            // The application may not act on the merchant named in the parameters.
            return "当前应用无权操作参数中的商家信息";
        }
    }, mc27 {
        @Override
        public String getCode() {
            return "27";
        }

        @Override
        public String getDesc() {
            // The application requires appMerchantId to be present.
            return "当前应用要求appMerchantId不能为空";
        }

    }, mc39 {
        @Override
        public String getCode() {
            return "39";
        }

        @Override
        public String getDesc() {
            // From 39 on, the codes concern authorization parameters: response_type, grant_type,
            // client_id, client_secret, code, redirect_uri and the tokens.
            return "response_type参数为空";
        }
    }, mc40 {
        @Override
        public String getCode() {
            return "40";
        }

        @Override
        public String getDesc() {
            // response_type is present but not a recognised type; 42 is the same for grant_type.
            return "未知的response_type类型";
        }
    }, mc41 {
        @Override
        public String getCode() {
            return "41";
        }

        @Override
        public String getDesc() {
            return "grant_type参数为空";
        }
    }, mc42 {
        @Override
        public String getCode() {
            return "42";
        }

        @Override
        public String getDesc() {
            return "未知的grant_type类型";
        }
    }, mc43 {
        @Override
        public String getCode() {
            return "43";
        }

        @Override
        public String getDesc() {
            return "client_id参数为空";
        }
    }, mc44 {
        @Override
        public String getCode() {
            return "44";
        }

        @Override
        public String getDesc() {
            return "client_secret参数为空";
        }
    }, mc45 {
        @Override
        public String getCode() {
            return "45";
        }

        @Override
        public String getDesc() {
            return "code参数为空";
        }
    }, mc46 {
        @Override
        public String getCode() {
            return "46";
        }

        @Override
        public String getDesc() {
            return "redirect_uri参数为空";
        }
    }, mc47 {
        @Override
        public String getCode() {
            return "47";
        }

        @Override
        public String getDesc() {
            // redirect_uri differs from the callback address configured for the application.
            return "redirect_uri与应用中设置的反馈地址不一致";
        }
    }, mc48 {
        @Override
        public String getCode() {
            return "48";
        }

        @Override
        public String getDesc() {
            return "client_secret错误";
        }
    }, mc49 {
        @Override
        public String getCode() {
            return "49";
        }

        @Override
        public String getDesc() {
            // The authorization code is invalid; 45 covers it being empty.
            return "授权码无效";
        }
    }, mc50 {
        @Override
        public String getCode() {
            return "50";
        }

        @Override
        public String getDesc() {
            return "当前应用要求auth_mid参数不能为空";
        }
    }, mc51 {
        @Override
        public String getCode() {
            return "51";
        }

        @Override
        public String getDesc() {
            return "access_token参数为空";
        }
    }, mc52 {
        @Override
        public String getCode() {
            return "52";
        }

        @Override
        public String getDesc() {
            return "refresh_token参数为空";
        }
    }, mc53 {
        @Override
        public String getCode() {
            return "53";
        }

        @Override
        public String getDesc() {
            return "没有找到AccessToken";
        }
    }, mc54 {
        @Override
        public String getCode() {
            return "54";
        }

        @Override
        public String getDesc() {
            return "refresh_token错误";
        }
    }, mc55 {
        @Override
        public String getCode() {
            return "55";
        }

        @Override
        public String getDesc() {
            // The access_token has expired and authorization must be repeated.
            return "当前access_token已失效，需要重新授权";
        }
    }, mc56 {
        @Override
        public String getCode() {
            return "56";
        }

        @Override
        public String getDesc() {
            // app_key and access_token failed verification together, unlike 24, which names only
            // the token.
            return "app_key与access_token验证失败";
        }


    }, mc99 {
        @Override
        public String getCode() {
            return "99";
        }

        @Override
        public String getDesc() {
            // System error, the catch-all code outside both numbered ranges.
            return "系统异常";
        }
    };

    /**
     * Both methods are abstract, so every constant is an anonymous subclass, and a new constant
     * without both overrides will not compile.
     */
    public abstract String getDesc();

    public abstract String getCode();


}
