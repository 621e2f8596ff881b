/*
 * Abstract subclass of ComponentBase that adds no members or behavior.
 */
package app.collect;

import component.ComponentBase;

public abstract class DelegateBase extends ComponentBase {
}
