// Stand-in for datatransport's DefaultScheduler (not served), under the name that the tree gives it:
// its logger, its backends by name and the guard that runs its critical sections.
package app.dispatch;

import backends.PayEnvironment;

import guard.SectionRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class PaymentHostRef {
    public static final Logger LOGGER = Logger.getLogger(PaymentHostRef.class.getName());

    public final Map<String, PayEnvironment> registry = new HashMap<>();
    public SectionRunner guard;
}
