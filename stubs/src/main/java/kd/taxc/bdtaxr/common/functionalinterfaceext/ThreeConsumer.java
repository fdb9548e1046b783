// Stand-in for the tax base library's three-argument consumer.
package kd.taxc.bdtaxr.common.functionalinterfaceext;

/**
 * An operation on three arguments that returns nothing.
 */
@FunctionalInterface
public interface ThreeConsumer<A, B, C> {

    void accept(A a, B b, C c);
}
