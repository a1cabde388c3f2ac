/*
 * Stand-in for a HID report descriptor parser (org.blom.martin.usb, which no registry serves).
 * It parses the descriptor's items (main, global and local, with usage pages, usages and usage
 * ranges, report IDs, sizes and counts, logical minimum and maximum, collections) into the
 * input, output and feature controls of each report, and walks a report's controls for a caller.
 * Only the members that the till calls. Usages are (page << 16) | id.
 */
package org.blom.martin.usb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class ReportDescriptor {

    public static class Collection {
        public final int type;
        public final int usage;
        public final Collection parent;

        Collection(int type, int usage, Collection parent) {
            this.type = type;
            this.usage = usage;
            this.parent = parent;
        }
    }

    /** One Input, Output or Feature item: reportCount fields of reportSize bits each. */
    public static class Control {
        public enum Type { INPUT, OUTPUT, FEATURE }

        public final Type type;
        public final int flags;
        public final int reportID;
        public final int reportSize;
        public final int reportCount;
        public final int logicalMinimum;
        public final int logicalMaximum;
        /** The usages of the fields in order; empty where a usage range is given. */
        public final int[] usages;
        public final int usageMinimum, usageMaximum;
        /** Bit offset of the first field, from the byte after the report ID. */
        public final int offset;
        public final Collection collection;

        Control(Type type, int flags, int reportID, int reportSize, int reportCount, int logicalMinimum, int logicalMaximum,
                int[] usages, int usageMinimum, int usageMaximum, int offset, Collection collection) {
            this.type = type;
            this.flags = flags;
            this.reportID = reportID;
            this.reportSize = reportSize;
            this.reportCount = reportCount;
            this.logicalMinimum = logicalMinimum;
            this.logicalMaximum = logicalMaximum;
            this.usages = usages;
            this.usageMinimum = usageMinimum;
            this.usageMaximum = usageMaximum;
            this.offset = offset;
            this.collection = collection;
        }

        public boolean isConstant() { return (flags & 1) != 0; }

        public boolean isVariable() { return (flags & 2) != 0; }

        /** The usage of field i: from the list (the last repeats) or from the range. */
        int usage(int i) {
            if (usages.length > 0)
                return usages[Math.min(i, usages.length - 1)];
            return Math.min(usageMinimum + i, usageMaximum);
        }
    }

    /** What evaluate() calls for the fields of a report. */
    public interface Evaluator {
        void variable(Control control, int[] usages, int offset);

        void constant(Control control, int offset);

        void array(Control control, int minUsage, int maxUsage, int offset);

        /** Whether to walk the controls in this collection. */
        boolean collection(Collection collection);

        /** Whether to walk this control. */
        boolean control(Control control);
    }

    private final List<Control> controls = new ArrayList<>();

    /** Parses the descriptor; throws IllegalArgumentException where it is malformed. */
    public ReportDescriptor(byte[] descriptor) {
        int usagePage = 0, logicalMinimum = 0, logicalMaximum = 0, reportSize = 0, reportCount = 0, reportID = 0;
        List<int[]> globalStack = new ArrayList<>();
        List<Integer> usages = new ArrayList<>();
        Integer usageMinimum = null, usageMaximum = null;
        Collection collection = null;
        Map<String, Integer> offsets = new LinkedHashMap<>();

        for (int p = 0; p < descriptor.length;) {
            int prefix = descriptor[p] & 0xFF;
            if (prefix == 0xFE) { // long item: skipped
                if (p + 1 >= descriptor.length) throw new IllegalArgumentException("Truncated long item");
                p += 3 + (descriptor[p + 1] & 0xFF);
                continue;
            }
            int size = new int[] { 0, 1, 2, 4 }[prefix & 3], type = prefix >> 2 & 3, tag = prefix >> 4;
            if (p + 1 + size > descriptor.length)
                throw new IllegalArgumentException("Truncated item at " + p);
            int unsigned = 0;
            for (int i = 0; i < size; i++)
                unsigned |= (descriptor[p + 1 + i] & 0xFF) << (8 * i);
            int signed = size == 0 ? 0 : size == 4 ? unsigned : (unsigned << (32 - 8 * size)) >> (32 - 8 * size);
            p += 1 + size;

            if (type == 0) { // main
                switch (tag) {
                case 0x8: case 0x9: case 0xB:
                    Control.Type ct = tag == 0x8 ? Control.Type.INPUT : tag == 0x9 ? Control.Type.OUTPUT : Control.Type.FEATURE;
                    String key = ct + ":" + reportID;
                    int offset = offsets.getOrDefault(key, 0);
                    int[] list = usages.stream().mapToInt(Integer::intValue).toArray();
                    controls.add(new Control(ct, unsigned, reportID, reportSize, reportCount, logicalMinimum, logicalMaximum, list,
                            usageMinimum != null ? usageMinimum : 0, usageMaximum != null ? usageMaximum : 0, offset, collection));
                    offsets.put(key, offset + reportSize * reportCount);
                    break;
                case 0xA:
                    collection = new Collection(unsigned, usages.isEmpty() ? 0 : usages.get(0), collection);
                    break;
                case 0xC:
                    if (collection == null) throw new IllegalArgumentException("End Collection without Collection");
                    collection = collection.parent;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown main item " + Integer.toHexString(prefix));
                }
                usages.clear();
                usageMinimum = usageMaximum = null;
            } else if (type == 1) { // global
                switch (tag) {
                case 0x0: usagePage = unsigned; break;
                case 0x1: logicalMinimum = signed; break;
                case 0x2: logicalMaximum = signed; break;
                case 0x7: reportSize = unsigned; break;
                case 0x8: reportID = unsigned; break;
                case 0x9: reportCount = unsigned; break;
                case 0xA: globalStack.add(new int[] { usagePage, logicalMinimum, logicalMaximum, reportSize, reportCount, reportID }); break;
                case 0xB:
                    if (globalStack.isEmpty()) throw new IllegalArgumentException("Pop without Push");
                    int[] g = globalStack.remove(globalStack.size() - 1);
                    usagePage = g[0]; logicalMinimum = g[1]; logicalMaximum = g[2]; reportSize = g[3]; reportCount = g[4]; reportID = g[5];
                    break;
                default: break; // physical range, unit and exponent do not shape the report
                }
            } else if (type == 2) { // local: a usage of up to two bytes takes the current page
                int usage = size == 4 ? unsigned : usagePage << 16 | unsigned;
                switch (tag) {
                case 0x0: usages.add(usage); break;
                case 0x1: usageMinimum = usage; break;
                case 0x2: usageMaximum = usage; break;
                default: break;
                }
            }
        }
        if (collection != null)
            throw new IllegalArgumentException("Collection not ended");
    }

    /** Every usage that the controls of this type report. */
    public Iterable<Integer> usageSet(Control.Type type) {
        Set<Integer> set = new LinkedHashSet<>();
        for (Control c : controls)
            if (c.type == type && !c.isConstant()) {
                for (int u : c.usages)
                    set.add(u);
                if (c.usages.length == 0 && c.usageMaximum >= c.usageMinimum)
                    for (int u = c.usageMinimum; u <= c.usageMaximum; u++)
                        set.add(u);
            }
        return set;
    }

    /**
     * Walks the fields of report reportID of this type: a variable field gets variable(), an
     * array field array(), a constant control constant(). Throws NoSuchElementException if the
     * descriptor has no such report.
     */
    public void evaluate(int reportID, Control.Type type, Evaluator evaluator) {
        Map<Collection, Boolean> walked = new LinkedHashMap<>();
        boolean found = false;
        for (Control c : controls) {
            if (c.type != type || c.reportID != reportID)
                continue;
            found = true;
            if (!inCollections(c.collection, evaluator, walked) || !evaluator.control(c))
                continue;
            if (c.isConstant()) {
                evaluator.constant(c, c.offset);
                continue;
            }
            for (int i = 0; i < c.reportCount; i++) {
                int offset = c.offset + i * c.reportSize;
                if (c.isVariable())
                    evaluator.variable(c, new int[] { c.usage(i) }, offset);
                else if (c.usages.length > 0)
                    evaluator.array(c, c.usages[0], c.usages[c.usages.length - 1], offset);
                else
                    evaluator.array(c, c.usageMinimum, c.usageMaximum, offset);
            }
        }
        if (!found)
            throw new NoSuchElementException("No " + type + " report " + reportID);
    }

    private static boolean inCollections(Collection c, Evaluator evaluator, Map<Collection, Boolean> walked) {
        if (c == null)
            return true;
        if (!inCollections(c.parent, evaluator, walked))
            return false;
        return walked.computeIfAbsent(c, evaluator::collection);
    }

    /** bitSize bits (at most 32) of little-endian data from bitOffset, sign-extended if asked. */
    public static int peek(byte[] data, int bitOffset, int bitSize, boolean signed) {
        if (bitSize < 1 || bitSize > 32 || bitOffset + bitSize > data.length * 8)
            throw new NoSuchElementException("No " + bitSize + " bits at " + bitOffset + " in " + data.length + " bytes");
        long value = 0;
        for (int i = 0; i < bitSize; i++) {
            int bit = bitOffset + i;
            if ((data[bit / 8] >> (bit % 8) & 1) != 0)
                value |= 1L << i;
        }
        if (signed && bitSize < 32 && (value & 1L << (bitSize - 1)) != 0)
            value -= 1L << bitSize;
        return (int) value;
    }
}
