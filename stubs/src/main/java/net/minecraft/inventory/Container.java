package net.minecraft.inventory;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class Container {}
