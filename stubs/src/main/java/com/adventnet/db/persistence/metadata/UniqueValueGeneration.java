package com.adventnet.db.persistence.metadata;

/** Stand-in for the framework's UniqueValueGeneration: the name of the generator that fills a column. */
public class UniqueValueGeneration {
    private String generatorName;

    public UniqueValueGeneration(String generatorName) {
        this.generatorName = generatorName;
    }

    public String getGeneratorName() {
        return generatorName;
    }

    public void setGeneratorName(String generatorName) {
        this.generatorName = generatorName;
    }
}
