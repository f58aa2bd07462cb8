/*
 * Checks that ServiceFactory returns an EntryServiceImpl for IEntryService and the same instance
 * when asked again by the interface's simple name. It also checks that it returns an
 * EntryTemplateService for IEntryTemplateService and refuses an unknown name with a
 * KDBizException.
 */
package kd.hrmp.hies.entry.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.hrmp.hies.entry.mservice.EntryServiceImpl;
import kd.hrmp.hies.entry.mservice.EntryTemplateService;
import kd.hrmp.hies.entry.mservice.api.IEntryService;
import kd.hrmp.hies.entry.mservice.api.IEntryTemplateService;

class ServiceFactoryTest {

    @Test
    void answersRegisteredServicesOnceEachAndRefusesUnknownNames() {
        IEntryService entryService = ServiceFactory.getService(IEntryService.class);
        assertTrue(entryService instanceof EntryServiceImpl);
        // Lookup by class and by simple name give one instance, not a new one per call.
        assertSame(entryService, ServiceFactory.getService("IEntryService"));
        assertTrue(ServiceFactory.getService(IEntryTemplateService.class) instanceof EntryTemplateService);

        KDBizException e = assertThrows(KDBizException.class, () -> ServiceFactory.getService("INoSuchService"));
        // The message embeds the name that was asked for.
        assertEquals("未找到INoSuchService对应的服务实现。", e.getMessage());
    }
}
