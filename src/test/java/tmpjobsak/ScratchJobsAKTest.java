package tmpjobsak;
import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.session.impl.PigeonSessionService;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import org.junit.Test;
public class ScratchJobsAKTest {
    @Test public void pigeonSession() throws Exception {
        ProgramContext.get();
        PigeonSessionService s = new PigeonSessionService();
        s.setPigeon(StaticPigeonEngine.pigeon);
        IsoneBaseEngine.sessionService = s;
    }
}
