// Stand-in for NeoForge's ModConfigSpec (the loader is not served): typed values in a TOML file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

public final class ModConfigSpec {

    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /**
     * Reads {@code file}; a missing file is created. A missing or invalid value reads as its
     * default and is written back, with its comment, under its section.
     */
    @SuppressWarnings("unchecked")
    public void load(Path file) {
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try (CommentedFileConfig toml = CommentedFileConfig.builder(file).preserveInsertionOrder().sync().build()) {
            toml.load();
            for (ConfigValue<?> v : values) {
                if (!v.valid.test(toml.get(v.path))) toml.set(v.path, v.defaultValue);
                toml.setComment(v.path, v.comment);
                ((ConfigValue<Object>) v).value = toml.get(v.path);
            }
            toml.save();
        }
    }

    public static final class Builder {

        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> section = new ArrayList<>();
        private String comment;

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return new ConfigValue<>(this, name, defaultValue, defaultValue.getClass()::isInstance);
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return new BooleanValue(this, name, defaultValue, o -> o instanceof Boolean);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return new IntValue(this, name, defaultValue, o -> o instanceof Integer i && i >= min && i <= max);
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return new DoubleValue(this, name, defaultValue, o -> o instanceof Double d && d >= min && d <= max);
        }

        public <T> ConfigValue<T> defineInList(String name, T defaultValue, Collection<? extends T> acceptable) {
            return new ConfigValue<>(this, name, defaultValue, acceptable::contains);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(
                String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return new ConfigValue<>(this, name, defaultValue,
                    o -> o instanceof List<?> list && list.stream().allMatch(elementValidator));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> {

        private final List<String> path;
        private final String comment;
        private final T defaultValue;
        private final Predicate<Object> valid;
        private T value;

        /** A value named {@code name} in the builder's current section, with its pending comment. */
        ConfigValue(Builder builder, String name, T defaultValue, Predicate<Object> valid) {
            // The whole name becomes one key of the path even if it contains dots, whereas
            // NeoForge splits a defined name on dots into nested keys.
            this.path = new ArrayList<>(builder.section);
            this.path.add(name);
            this.comment = builder.comment;
            builder.comment = null;
            builder.values.add(this);
            this.defaultValue = defaultValue;
            this.valid = valid;
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder builder, String name, Boolean defaultValue, Predicate<Object> valid) {
            super(builder, name, defaultValue, valid);
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        IntValue(Builder builder, String name, Integer defaultValue, Predicate<Object> valid) {
            super(builder, name, defaultValue, valid);
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Builder builder, String name, Double defaultValue, Predicate<Object> valid) {
            super(builder, name, defaultValue, valid);
        }
    }
}
