/*
 * create picks a source accumulator for the SRC axis and a plain one otherwise. Each frame it
 * gathers a base value, a sum of permanent deltas, and a temporary value with its own deltas, and
 * apply writes them to the ValueTarget and resets. Subclasses define the identity, summing and
 * combining for their value type. setBase and setTemp discard deltas gathered before them in the
 * same frame, so the order in which modifiers call in matters.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.value;

import com.velnenor.runtimeskinning.livewallpaperlib.openglwallpaper.scene.modifier.active.ActiveModifier;

/*
 * This class accumulates all changes that modifiers has asked for using
 * some predefined base and temp values.
 * */
abstract public class ValueAccumulator {
    protected Object baseValue;
    protected Object tempValue;
    protected final ValueTarget target;
    private Object addTotal;
    private Object addTempTotal;

    static public ValueAccumulator create(ActiveModifier modifier) {
        ValueAccumulator accumulator = null;
        switch (modifier.getAxis()) {
            case SRC:
                accumulator = new SourceAccumulator(modifier.getTarget());
                break;
            default: {
                accumulator = new PlainAccumulator(modifier.getTarget());
            }
        }
        return accumulator;
    }

    protected ValueAccumulator(ValueTarget target) {
        this.target = target;
        this.reset();
    }

    public void setBase(Object value){
        // Discards everything gathered so far: add 2, setBase 5, add 1 leaves base 5 with a delta
        // total of 1.
        this.baseValue = value;
        this.tempValue = null;
        this.addTotal = this.identity();
        this.addTempTotal = this.identity();
    }

    public void setTemp(Object value){
        // Drops only the temporary deltas; permanent ones survive.
        this.tempValue = value;
        this.addTempTotal = this.identity();
    }

    public void add(Object value){
        this.addTotal = this.accumulate(this.addTotal, value);
    }

    public void addTemp(Object value){
        this.addTempTotal = this.accumulate(this.addTempTotal, value);
    }

    public void apply() {
        // The base is written only if set this frame, while the delta total is always added and is
        // the identity when nothing was added.
        if (this.baseValue != null) this.target.setBaseValue(this.baseValue);
        this.target.addValue(this.addTotal);
        this.target.setTempValue(this.resolve(this.target.getTempValue()));
        // Clears the state so the next frame starts empty.
        this.reset();
    }

    private Object resolve(Object current) {
        // With no temp set, the temp deltas are combined with the target's current temp; otherwise
        // the set temp plus its deltas replaces it.
        return (this.tempValue == null) ? this.addValues(this.addTempTotal, current) : this.accumulate(this.tempValue, this.addTempTotal);
    }

    private void reset() {
        // Clearing through setBase(null) also resets temp and both totals.
        this.setBase(null);
    }

    protected abstract Object identity();

    protected abstract Object accumulate(Object first, Object second);

    protected abstract Object addValues(Object first, Object second);
}
