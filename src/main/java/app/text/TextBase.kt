package app.text

/**
 * 文字列ユーティリティの基底クラス。
 */
abstract class TextBase
