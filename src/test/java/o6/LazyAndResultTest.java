/*
 * Tests o6's Kotlin runtime pieces: lazy initialization under contention and after a throw, Pair's
 * equality, hash and text, Result's success and failure handling, and addSuppressed.
 */
package o6;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class LazyAndResultTest {
  @Test
  public void lazyRunsInitializerOnceAcrossThreads() throws Exception {
    AtomicInteger runs = new AtomicInteger();
    CountDownLatch entered = new CountDownLatch(1), go = new CountDownLatch(1);
    // The initializer spins until go is released, so thread a is still inside it when thread b
    // asks for the value.
    kotlin.Lazy lazy = LazyKt.lazy(() -> {
      runs.incrementAndGet();
      entered.countDown();
      while (go.getCount() > 0) Thread.yield();
      return null;
    });
    Thread a = new Thread(lazy::getValue), b = new Thread(lazy::getValue);
    a.start();
    assertTrue(entered.await(5, SECONDS));
    // While the first initialization is still running, toString reports the value as not
    // initialized.
    assertEquals("Lazy value not initialized yet.", lazy.toString());
    b.start();
    // Waits up to 5 seconds for b to block on the lock a holds. If b never blocks, the test still
    // goes on.
    for (int i = 0; i < 500 && b.getState() != Thread.State.BLOCKED; i++) Thread.sleep(10);
    go.countDown();
    a.join(5000);
    b.join(5000);
    assertNull(lazy.getValue());
    // A null result still counts as initialized, so b and the last call reuse it and the
    // initializer ran once.
    assertEquals(1, runs.get());
  }

  @Test
  public void lazyRetriesAfterThrowingInitializer() {
    AtomicInteger tries = new AtomicInteger();
    kotlin.Lazy lazy = LazyKt.lazy(() -> {
      if (tries.incrementAndGet() == 1) throw new IllegalStateException();
      return "ok";
    });
    assertThrows(IllegalStateException.class, lazy::getValue);
    // A throw is not cached: the next getValue runs the initializer again and succeeds.
    assertEquals("ok", lazy.getValue());
    assertEquals(2, tries.get());
  }

  @Test
  public void pairComparesHashesAndPrints() {
    // 31 × 2 + 5 = 67.
    assertEquals(67, new Pair(2, 5).hashCode());
    // A null second half hashes as 0, so 31 × 1 + 0 = 31.
    assertEquals(31, new Pair(1, null).hashCode());
    assertEquals(new Pair(null, "x"), new Pair(null, "x"));
    // Equality is positional, so swapping the halves gives a different pair.
    assertNotEquals(new Pair("x", "y"), new Pair("y", "x"));
    assertEquals("(a, null)", new Pair("a", null).toString());
  }

  @Test
  public void resultTellsFailureAndRethrowsUnchanged() {
    // A null value still counts as a success.
    assertTrue(Result.isSuccess(Result.success(null)));
    assertFalse(Result.isFailure(Result.success("v")));
    // Returns without throwing for a plain success value.
    ResultKt.throwOnFailure("v");
    IOException checked = new IOException();
    Object failed = ResultKt.createFailure(checked);
    assertTrue(Result.isFailure(failed));
    assertFalse(Result.isSuccess(failed));
    // The checked exception is rethrown as the same instance, not wrapped.
    assertSame(checked, assertThrows(IOException.class, () -> ResultKt.throwOnFailure(failed)));
  }

  @Test
  public void addsSuppressedUnlessSameObject() {
    Exception cause = new Exception(), other = new Exception();
    ExceptionsKt.addSuppressed(cause, other);
    // Adding an exception to itself is skipped; Throwable.addSuppressed would throw
    // IllegalArgumentException for that.
    ExceptionsKt.addSuppressed(cause, cause);
    assertArrayEquals(new Throwable[] {other}, cause.getSuppressed());
  }
}
