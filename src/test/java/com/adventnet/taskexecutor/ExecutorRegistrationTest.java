package com.adventnet.taskexecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.appgateway.shared.utils.AgServiceClassLoader;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * The executors listed in META-INF/services load, each under its own task type name, and their groups form
 * 1..n (DomainJITTask aside), which the task engine requires before it runs any task.
 */
class ExecutorRegistrationTest {

    @Test
    void everyExecutorLoadsAndGroupsFormOneToN() {
        Set<String> names = new HashSet<>();
        Set<Integer> groups = new TreeSet<>();
        int count = 0;
        for (AppgatewayTaskExecutor executor : AgServiceClassLoader.load(AppgatewayTaskExecutor.class)) {
            count++;
            names.add(executor.taskTypeName());
            if (!"DomainJITTask".equals(executor.taskTypeName())) {
                groups.add(executor.taskTypeGroup());
            }
        }
        assertEquals(61, count);
        assertEquals(count, names.size());
        assertEquals(Set.of(1, 2, 3), groups);
    }
}
