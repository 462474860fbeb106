/*
 * Runs the VirtualBox group and OS-type search filters against a service that reads a machine list
 * copied into a temporary folder. Each test checks which machine the filter finds first and
 * whether the managers it used were released. An anonymous subclass of the service records every
 * manager it returns, in order, in a list the tests inspect afterwards.
 */
package com.oracle.jamm.vbox.search.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oracle.jamm.JAMMConnectException;
import com.oracle.jamm.MachineServiceConfig;
import com.oracle.jamm.MachineServices;
import com.oracle.jamm.vbox.VBoxMachineService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.virtualbox_6_1.IMachine;
import org.virtualbox_6_1.VBoxException;
import org.virtualbox_6_1.VirtualBoxManager;

/**
 * The VirtualBox search filters against the stand-in host, on a copy of the shipped machine list.
 */
public class VBoxFiltersTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Every manager the service hands out, in order. */
    private final List<VirtualBoxManager> managers = new ArrayList<>();
    private VBoxMachineService vbox;

    @Before
    public void service() throws IOException {
        // Each test gets a fresh copy of the resource in its own temporary folder, and its URL is
        // handed to the service config.
        File list = new File(temp.getRoot(), "machines.properties");
        try (InputStream in = getClass().getResourceAsStream("/org/virtualbox_6_1/machines.properties")) {
            Files.copy(in, list.toPath());
        }
        // The override only wraps manager(), recording each manager before returning it, so the
        // filters behave as with the plain service.
        vbox = new VBoxMachineService(new MachineServiceConfig(MachineServices.TYPES.VBOX, list.toURI().toURL(), null, null)) {
            @Override
            public VirtualBoxManager manager() throws JAMMConnectException {
                VirtualBoxManager manager = super.manager();
                managers.add(manager);
                return manager;
            }
        };
    }

    /**
     * A manager counts as released when getVBox throws VBoxException; one that still answers
     * counts as not released.
     */
    private static boolean released(VirtualBoxManager manager) {
        try {
            manager.getVBox();
            return false;
        } catch (VBoxException e) {
            return true;
        }
    }

    @Test
    public void aGroupSearchReleasesTheConnectionItReadTheGroupsThrough() throws Exception {
        // The first recorded manager is the one the group filter read the groups through.
        List<IMachine> found = new VBoxGroupFilter().evaluate(null, Arrays.asList("role-db-cluster"), vbox);
        assertEquals("db1", found.get(0).getName());
        assertTrue(released(managers.get(0)));
    }

    @Test
    public void anOsTypeSearchReleasesTheConnectionOfEachDescription() throws Exception {
        List<IMachine> found = new VBoxOsTypeFilter().evaluate(null, Arrays.asList("Ubuntu .*"), vbox);
        assertEquals("web1", found.get(0).getName());
        // More than one manager shows the OS-type filter opened further connections beyond the one
        // the machines came through.
        assertTrue(managers.size() > 1);
        // the first connection is the one the machines came through
        assertTrue(managers.subList(1, managers.size()).stream().allMatch(VBoxFiltersTest::released));
    }
}
