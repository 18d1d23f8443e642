/*
 * Declares an abstract subclass of BaseSupport that adds no members.
 */
package app.base;

/**
 * Being abstract, it can only be instantiated through a concrete subclass.
 */
public abstract class AbstractBase extends BaseSupport{
}
