/*
 * Holds one static, empty string array; the private constructor blocks instances.
 */
package jp.belvarix.oto;

/** 同じ署名のほかに仲間と認める署名（証明書の SHA-256 を16進で）。今は同じ署名のアプリだけ。 */
final class Nakama {
    static final String[] SHOMEI = {};

    private Nakama() {
    }
}
