/*
 * A base class with no members that LazyKt extends; it adds no behavior.
 */
package o6;

abstract class LazyCommonKt {
}
