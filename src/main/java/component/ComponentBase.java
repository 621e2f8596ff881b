package component;

/**
 * コンポーネントの基底クラス。
 */
public abstract class ComponentBase {
}
