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
    kotlin.Lazy lazy = f_2.a(() -> {
      runs.incrementAndGet();
      entered.countDown();
      while (go.getCount() > 0) Thread.yield();
      return null;
    });
    Thread a = new Thread(lazy::getValue), b = new Thread(lazy::getValue);
    a.start();
    assertTrue(entered.await(5, SECONDS));
    assertEquals("Lazy value not initialized yet.", lazy.toString());
    b.start();
    for (int i = 0; i < 500 && b.getState() != Thread.State.BLOCKED; i++) Thread.sleep(10);
    go.countDown();
    a.join(5000);
    b.join(5000);
    assertNull(lazy.getValue());
    assertEquals(1, runs.get());
  }

  @Test
  public void lazyRetriesAfterThrowingInitializer() {
    AtomicInteger tries = new AtomicInteger();
    kotlin.Lazy lazy = f_2.a(() -> {
      if (tries.incrementAndGet() == 1) throw new IllegalStateException();
      return "ok";
    });
    assertThrows(IllegalStateException.class, lazy::getValue);
    assertEquals("ok", lazy.getValue());
    assertEquals(2, tries.get());
  }

  @Test
  public void pairComparesHashesAndPrints() {
    assertEquals(67, new i_2(2, 5).hashCode());
    assertEquals(31, new i_2(1, null).hashCode());
    assertEquals(new i_2(null, "x"), new i_2(null, "x"));
    assertNotEquals(new i_2("x", "y"), new i_2("y", "x"));
    assertEquals("(a, null)", new i_2("a", null).toString());
  }

  @Test
  public void resultTellsFailureAndRethrowsUnchanged() {
    assertTrue(j_2.c(j_2.a(null)));
    assertFalse(j_2.b(j_2.a("v")));
    k_2.b("v");
    IOException checked = new IOException();
    Object failed = k_2.a(checked);
    assertTrue(j_2.b(failed));
    assertFalse(j_2.c(failed));
    assertSame(checked, assertThrows(IOException.class, () -> k_2.b(failed)));
  }

  @Test
  public void addsSuppressedUnlessSameObject() {
    Exception cause = new Exception(), other = new Exception();
    b_2.a(cause, other);
    b_2.a(cause, cause);
    assertArrayEquals(new Throwable[] {other}, cause.getSuppressed());
  }
}
