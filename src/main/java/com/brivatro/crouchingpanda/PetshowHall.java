package com.brivatro.crouchingpanda;

// SKELETON so the tree compiles: to be written for real.
public class PetshowHall extends PetshowHallBase {
}
